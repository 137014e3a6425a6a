// Stand-in for the host IDE's focus manager: the IDE window that had the focus last, as its clients gave it.
package com.intellij.openapi.wm

import com.intellij.platform.impl.toolkit.IdeToolkit
import java.awt.KeyboardFocusManager
import java.awt.Window

class IdeFocusManager private constructor() {
  val lastFocusedIdeWindow: Window?
    get() = IdeToolkit.getInstance().getKeyboardFocusManagerPeer().lastFocusedWindow
            ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic
    fun getGlobalInstance(): IdeFocusManager = instance
  }
}
