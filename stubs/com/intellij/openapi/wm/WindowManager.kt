// Stand-in for the host IDE's window manager.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager

class WindowManager {
  /** The component that has the keyboard focus (the stand-in has one focus for every project). */
  fun getFocusedComponent(@Suppress("UNUSED_PARAMETER") project: Project?): Component? =
    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  companion object {
    private val instance = WindowManager()

    @JvmStatic
    fun getInstance(): WindowManager = instance
  }
}
