/*
 * Drives a per-client tool window on the backend. With BackendServerToolWindowManager registered
 * as the project's ToolWindowManager, a BeToolWindow model put into a controller session's
 * protocol model becomes a tool window that only that client's lookups find. Changes made on the
 * tool window (show, hide, availability, removal) are expected to flow back into the model's state
 * and the session's map. The content comes from a registered ToolWindowEP factory whose runs are
 * counted.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.ui.content.Content
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeToolWindowTitle
import com.jetbrains.ide.model.uiautomation.toolWindowsModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.protocolModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JPanel

class BackendToolWindowTest {
  @Test
  fun `a client's tool window follows its model through the manager and gets its content once`() = TestHost().use { host ->
    val project = host.openProject()
    (project as ComponentManagerImpl).registerService(ToolWindowManager::class.java, BackendServerToolWindowManager::class.java)
    val session = host.connect(ClientType.CONTROLLER, project)
    val disposable = Disposer.newDisposable()
    // Counts factory runs; content must be created once however often it is asked for.
    var contentsCreated = 0
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Structure", object : ToolWindowFactory {
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        contentsCreated++
        toolWindow.contentManager.addContent(Content(JPanel(), "Members"))
      }
    }), disposable)
    try {
      // Obtains the session's BackendToolWindowHost before the model entry is added.
      session.service<BackendToolWindowHost>()
      val model = BeToolWindow(BeToolWindowPosition.Left, false, true, BeToolWindowTitle("Structure"))
      val models = session.protocolModel.toolWindowsModel.toolWindows
      models["Structure"] = model
      val manager = ToolWindowManager.getInstance(project)
      assertNull(manager.getToolWindow("Structure"))
      // Lookup is per client: without the session's ClientId the manager finds nothing, and with
      // it finds the window built from the model, anchored from its Left position and titled from
      // its BeToolWindowTitle.
      val toolWindow = ClientId.withClientId(session.clientId) { manager.getToolWindow("Structure") }!!
      assertEquals(ToolWindowAnchor.LEFT, toolWindow.anchor)
      assertEquals("Structure", toolWindow.stripeTitle)
      assertFalse(toolWindow.isVisible)

      // Visibility set on the tool window is written back to the model's state; activation is
      // checked only on the tool window itself.
      toolWindow.show(null)
      assertEquals(BeToolWindowState.Visible, model.state.value)
      assertFalse(toolWindow.isActive)
      toolWindow.activate(null, true, false)
      assertTrue(toolWindow.isActive)
      toolWindow.hide(null)
      assertEquals(BeToolWindowState.Hidden, model.state.value)

      // The title Members comes from the content the factory adds, so the factory has run by here;
      // touching contentManager again must not run it a second time.
      assertEquals("Members", toolWindow.title)
      toolWindow.contentManager
      assertEquals(1, contentsCreated)

      toolWindow.show(null)
      // Making the shown window unavailable, as the client, hides it, so the model goes back to
      // Hidden.
      ClientId.withClientId(session.clientId) { toolWindow.isAvailable = false }
      assertEquals(BeToolWindowState.Hidden, model.state.value)

      // Removing deletes the model entry from the session's map and disposes the tool window.
      toolWindow.remove()
      assertFalse("Structure" in models)
      assertTrue(toolWindow.isDisposed)
    }
    finally {
      Disposer.dispose(disposable)
    }
  }
}
