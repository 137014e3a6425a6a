package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.ide.model.uiautomation.toolWindowsModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocolModel

/**
 * Serves a client's tool windows in a project: the server's tool window manager makes one [BackendToolWindow]
 * for each tool window the client shows, for as long as the client shows it.
 */
class BackendToolWindowHost(session: ClientProjectSession) : LifetimedService() {
  init {
    val manager = ToolWindowManager.getInstance(session.project) as BackendServerToolWindowManager
    session.protocolModel.toolWindowsModel.toolWindows.view(serviceLifetime) { lifetime, id, model ->
      manager.createToolWindow(id, session, model, lifetime)
    }
  }

  companion object {
    fun stateChecksEnabled(): Boolean = true

    fun stateChecksSkipped(): Boolean = false

    fun isRegularFlow(): Boolean = true

    fun isShortcutFlow(): Boolean = false
  }
}
