// Stand-in for the host IDE's popup API: popups, balloons, their listeners and events, the popup factory and dispatcher.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.messages.Topic
import com.intellij.util.ui.PositionTracker
import java.awt.Component
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JLayeredPane

/** A popup or a balloon. */
interface LightweightWindow

interface JBPopup : LightweightWindow, Disposable

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}

  fun onClosed(event: LightweightWindowEvent) {}
}

class LightweightWindowEvent @JvmOverloads constructor(val window: LightweightWindow, val isOk: Boolean = false)

interface IPopupChooserBuilder<T> {
  fun createPopup(): JBPopup
}

abstract class JBPopupFactory {
  abstract fun guessBestPopupLocation(dataContext: DataContext): RelativePoint

  companion object {
    @JvmStatic
    fun getInstance(): JBPopupFactory = ApplicationManager.getApplication().service<PopupFactoryImpl>()
  }
}

enum class PopupAnchor { TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }

/** Where to show a popup: its [popupAnchor] at the [ownerAnchor] of the [owner], else at the screen point. */
class PopupShowOptionsBuilder(val owner: Component?, val ownerAnchor: PopupAnchor?, val popupAnchor: PopupAnchor, val screenX: Int, val screenY: Int) {
  fun build(): PopupShowOptionsBuilder = this
}

/** Sends key and mouse events to the shown popups first; the stand-in has no events to send. */
class StackingPopupDispatcher {
  fun onPopupHidden(@Suppress("UNUSED_PARAMETER") popup: JBPopup) = Unit

  companion object {
    private val instance = StackingPopupDispatcher()

    @JvmStatic
    fun getInstance(): StackingPopupDispatcher = instance
  }
}

interface Balloon : LightweightWindow, Disposable {
  @Suppress("EnumEntryName")
  enum class Position { below, above, atLeft, atRight }

  fun show(target: RelativePoint?, preferredPosition: Position?)
  fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Position?)
  fun show(pane: JLayeredPane?)
  fun showInCenterOf(component: JComponent?)
  fun getPreferredSize(): Dimension
  fun setBounds(bounds: Rectangle?)
  fun addListener(listener: JBPopupListener)
  fun hide()
  fun hide(ok: Boolean)
  fun setAnimationEnabled(enabled: Boolean)
  fun wasFadedIn(): Boolean
  fun wasFadedOut(): Boolean
  fun isDisposed(): Boolean
  fun setTitle(title: String?)
  fun revalidate()
  fun revalidate(tracker: PositionTracker<Balloon>)
}

interface BalloonListener {
  fun balloonShown(balloon: Balloon)

  companion object {
    @JvmField
    val TOPIC: Topic<BalloonListener> = Topic.create(BalloonListener::class.java)
  }
}
