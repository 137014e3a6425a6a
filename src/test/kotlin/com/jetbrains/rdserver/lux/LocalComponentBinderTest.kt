/*
 * Tests which components LuxBackendLocalBeControlBinder accepts for binding, and what binding an
 * editor does. editorIn builds a real editor inside a window and returns its content component,
 * together with a LuxComponentAdapter for that window and a session. accept is checked for plain,
 * modal, settings and wrapped cases. bind is checked for its result and for suppressing the
 * editor's painting until the binding lifetime ends. Windows made through window are recorded, so
 * tearDown can dispose them after ending the lifetime and before closing the host.
 */
package com.jetbrains.rdserver.lux

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.AcceptBehavior.ACCEPT_SKIP_SUBTREE
import com.jetbrains.rdserver.lux.local.AcceptBehavior.DO_NOT_ACCEPT
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.onEdt
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Window
import javax.swing.*

class LocalComponentBinderTest {
  private val host = TestHost()
  private val session = host.connect(ClientType.CONTROLLER).appSession
  private val binder = LuxBackendLocalBeControlBinder()
  // Terminated inside one test to undo a binding, and again in tearDown.
  private val lifetime = LifetimeDefinition()
  private val windows = ArrayList<Window>()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    onEdt { windows.forEach { it.dispose() } }
    host.close()
  }

  // Creates the window on the EDT and records it so tearDown can dispose it.
  private fun <W : Window> window(make: () -> W): W = onEdt(make).also { windows += it }

  /** An editor put in [window] (inside [wrap]), and the window's adapter for [session]. */
  private fun editorIn(window: Window, kind: EditorKind = EditorKind.MAIN_EDITOR, session: ClientAppSession? = this.session,
                       wrap: (JComponent) -> JComponent = { it }) = onEdt {
    val editor = EditorImpl(DocumentImpl("text"), null, kind)
    (window as RootPaneContainer).contentPane.add(wrap(editor.component))
    // Returns the content component, since accept and bind are called with it rather than with the
    // outer component.
    editor.contentComponent to LuxComponentAdapter(window, session)
  }

  @Test
  fun `an editor in a plain window is accepted and bound for the binding's lifetime`() {
    val (component, adapter) = editorIn(window { JFrame() })
    val info = onEdt {
      assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(component, adapter))
      // bind must give info for an accepted editor in a plain frame, hence !!.
      binder.bind(lifetime, component, adapter)!!
    }
    // The host component is the editor's scroll pane, not the content component passed in.
    assertSame(component.editor.scrollPane, info.hostComponent)
    assertTrue(component.editor.isPaintingSuppressed)
    // Ending the lifetime must restore painting.
    lifetime.terminate()
    assertFalse(component.editor.isPaintingSuppressed)
  }

  @Test
  fun `editors in modal or settings windows, diff editors and editors in scroll panes are not accepted`() {
    val frame = window { JFrame() }
    val settingsFrame = window { JFrame().apply { rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, true) } }
    // Five cases are refused: a modal dialog, a window owned by a modal dialog, a settings host
    // window, a diff editor, and an editor wrapped in an extra JScrollPane.
    val editors = listOf(
      editorIn(window { JDialog(frame, true) }),
      editorIn(window { JWindow(JDialog(frame, true)) }),
      editorIn(settingsFrame),
      editorIn(window { JFrame() }, EditorKind.DIFF),
      editorIn(window { JFrame() }) { JScrollPane(it) },
    )
    editors.forEach { (component, adapter) -> assertEquals(DO_NOT_ACCEPT, onEdt { binder.accept(component, adapter) }) }
  }

  @Test
  fun `consoles and browser panels are accepted, other components not`() {
    val (component, adapter) = editorIn(window { JFrame() })
    // The console is built on the editor already in the frame, so it shares that window's adapter.
    val console = ConsoleViewImpl(component.editor)
    assertEquals(ACCEPT_SKIP_SUBTREE, onEdt { binder.accept(console, adapter) })
    assertEquals(ACCEPT_SKIP_SUBTREE, onEdt { binder.accept(JBCefBrowser.MyPanel(), adapter) })
    assertEquals(DO_NOT_ACCEPT, onEdt { binder.accept(JPanel(), adapter) })
  }

  @Test
  fun `without a session nothing is bound`() {
    // With a null session the adapter has no session; bind returns null and leaves painting as it
    // was.
    val (component, adapter) = editorIn(window { JFrame() }, session = null)
    assertNull(onEdt { binder.bind(lifetime, component, adapter) })
    assertFalse(component.editor.isPaintingSuppressed)
  }
}
