/*
 * Tests how client input events become AWT events dispatched on the backend: a typed key reaching
 * a focused text field, and window focus events updating the toolkit's focused window. Each test
 * connects a controller and creates a JFrame on the EDT. dispatch sends an LxEvent through
 * UnattendedHostEventHelper with that frame as the target and returns the converted event.
 * tearDown disposes the frame before closing the host.
 */
package com.jetbrains.rdserver.lux

import com.intellij.openapi.client.ClientType
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import com.jetbrains.rdserver.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.event.KeyEvent
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.JTextField
import javax.swing.JWindow

class ClientInputTest {
  private val host = TestHost()
  private val session = host.connect(ClientType.CONTROLLER).appSession
  private val frame = onEdt { JFrame() }

  @AfterEach
  fun tearDown() {
    onEdt { frame.dispose() }
    host.close()
  }

  /**
   * Runs on the EDT and returns the converted event, so tests can inspect what was dispatched.
   */
  private fun dispatch(event: LxEvent) = onEdt { UnattendedHostEventHelper.convertAndDispatchLxEvent(session, event, frame) }

  @Test
  fun `a key the client types into a window reaches its text field`() {
    val field = JTextField(10)
    onEdt { frame.add(field); frame.pack(); frame.isVisible = true }
    // AWT holds key events back until the focus the window asked for when shown has arrived
    val deadline = System.currentTimeMillis() + 5000
    // If focus never arrives within five seconds, the typed key below is held back and the
    // assertion on the text fails.
    while (!onEdt { field.isFocusOwner } && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // KEY_TYPED carries the character, and AWT requires VK_UNDEFINED as the key code for typed
    // events.
    dispatch(LxKeyEvent(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'x'))
    assertEquals("x", onEdt { field.text })
  }

  @Test
  fun `a window focus event sets the focused window and resolves the other window`() {
    val focusPeer = IdeToolkit.getInstance().keyboardFocusManagerPeer
    // Wrapping a second window in an adapter gives it an id that an LxLuxWindowRef can name.
    val other = LuxComponentAdapter(onEdt { JWindow() }, session)
    // The ref's id resolves to the other window as the opposite window, while the frame becomes
    // the focused window.
    val gained = dispatch(LxWindowEvent(WindowEvent.WINDOW_GAINED_FOCUS, LxLuxWindowRef(other.id))) as WindowEvent
    assertSame(other.window, gained.oppositeWindow)
    assertSame(frame, focusPeer.currentFocusedWindow)
    // A popup ref with this id resolves to no window, so the opposite window is null, and losing
    // focus leaves no window focused.
    val lost = dispatch(LxWindowEvent(WindowEvent.WINDOW_LOST_FOCUS, LxPopupWindowRef(-1))) as WindowEvent
    assertNull(lost.oppositeWindow)
    assertNull(focusPeer.currentFocusedWindow)
    onEdt { other.window.dispose() }
  }
}
