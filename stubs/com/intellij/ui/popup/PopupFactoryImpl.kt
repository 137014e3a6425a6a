// Stand-in for the host IDE's popup factory: where a popup goes best, and the editor position a popup is anchored at.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import java.awt.Point

class PopupFactoryImpl : JBPopupFactory() {
  /** Underneath the data context's component. */
  override fun guessBestPopupLocation(dataContext: DataContext): RelativePoint {
    val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)!!
    return RelativePoint(component, Point(0, component.height))
  }

  companion object {
    @JvmField
    val ANCHOR_POPUP_POSITION: Key<VisualPosition> = Key.create("popup.anchor.position")
  }
}
