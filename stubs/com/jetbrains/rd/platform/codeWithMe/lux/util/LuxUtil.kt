// Stand-in for the shared library's client window helpers: AWT events made from a client's events, fields set by reflection.
@file:Suppress("UNUSED_PARAMETER")

package com.jetbrains.rd.platform.codeWithMe.lux.util

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowRef
import java.awt.Component
import java.awt.Window
import java.awt.event.InputMethodEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.text.AttributedString
import javax.swing.SwingUtilities

/** Key and input method events go to the window's focus owner (or the component that would take the focus first). */
private fun focusTarget(target: Window): Component = target.mostRecentFocusOwner ?: target

fun fromLx(e: LxKeyEvent, clientId: ClientId, target: Window): KeyEvent =
  KeyEvent(focusTarget(target), e.id, System.currentTimeMillis(), e.modifiers, e.keyCode, e.keyChar)

/** A mouse event goes to [refEvent]'s component (a drag's origin), else to the deepest component under it if [toDeepest], else to the window. */
fun fromLx(e: LxMouseEventBase, clientId: ClientId, target: Window, toDeepest: Boolean, refEvent: MouseEvent?): MouseEvent {
  val source = refEvent?.component ?: (if (toDeepest) SwingUtilities.getDeepestComponentAt(target, e.x, e.y) else null) ?: target
  val point = SwingUtilities.convertPoint(target, e.x, e.y, source)
  return MouseEvent(source, e.id, System.currentTimeMillis(), e.modifiers, point.x, point.y, e.clickCount, false, e.button)
}

fun fromLx(e: LxInputMethodEvent, clientId: ClientId, target: Window): InputMethodEvent =
  InputMethodEvent(focusTarget(target), e.id, AttributedString(e.text).iterator, e.committedCharacterCount, null, null)

fun fromLx(e: LxWindowEvent, clientId: ClientId, target: Window, resolve: (LxWindowRef?) -> Window?): WindowEvent =
  WindowEvent(target, e.id, resolve(e.opposite))

fun setField(target: Any, name: String, value: Any?) {
  val field = generateSequence<Class<*>>(target.javaClass) { it.superclass }.firstNotNullOf { type -> type.declaredFields.find { it.name == name } }
  field.isAccessible = true
  field.set(target, value)
}
