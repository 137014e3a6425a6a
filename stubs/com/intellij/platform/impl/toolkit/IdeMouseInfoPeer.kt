// Stand-in for the host IDE's mouse info peer: the window under a client's mouse and where the mouse is on the screen.
package com.intellij.platform.impl.toolkit

import java.awt.Point
import java.awt.Window
import java.awt.event.MouseEvent

object IdeMouseInfoPeer {
  @Volatile
  var windowUnderMouse: Window? = null
    private set

  @Volatile
  var location: Point = Point()
    private set

  @JvmStatic
  fun processMouseEvent(event: MouseEvent, window: Window) {
    location = event.locationOnScreen
    windowUnderMouse = if (event.id == MouseEvent.MOUSE_EXITED) null else window
  }
}
