// Stand-in for the shared library's behaviours of client controls: custom shortcuts and double clicks.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.KeyStroke

/** Runs [action] when the client presses [shortcut] in this control; answers this control. */
fun <T : BeControl> T.withCustomShortcut(lifetime: Lifetime, shortcut: KeyStroke, consume: Boolean, action: () -> Unit): T = apply {
  this.shortcut.advise(lifetime) { if (it == shortcut) action() }
}

/** Runs [action] when the client double-clicks this control; answers this control. */
fun <T : BeControl> T.withDoubleClick(lifetime: Lifetime, action: () -> Unit): T = apply {
  doubleClick.advise(lifetime) { action() }
}
