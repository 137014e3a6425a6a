// Stand-in for the host IDE's UI helpers (components marked as showing, foster parents) and position trackers.
package com.intellij.util.ui

import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import javax.swing.JComponent

object UIUtil {
  private const val SHOWING = "UIUtil.markAsShowing"
  private const val FOSTER_PARENT = "UIUtil.fosterParent"

  /** Marks [component] as shown elsewhere (on a client) though no window of this process holds it. */
  @JvmStatic
  fun markAsShowing(component: JComponent, value: Boolean) = component.putClientProperty(SHOWING, if (value) true else null)

  /** Gives [component] a parent to look up to while it has none of its own. */
  @JvmStatic
  fun setFosterParent(component: JComponent, parent: Component?) = component.putClientProperty(FOSTER_PARENT, parent)
}

/** Follows where something is shown next to [component]. */
abstract class PositionTracker<T>(val component: Component?) {
  abstract fun recalculateLocation(target: T): RelativePoint?

  class Static<T>(private val point: RelativePoint?) : PositionTracker<T>(point?.component) {
    override fun recalculateLocation(target: T): RelativePoint? = point
  }
}
