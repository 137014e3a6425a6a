package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.toolWindowsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocolModel
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's [ToolWindowManager] on the server: each client's [BackendToolWindow]s, by id.
 * Showing, hiding, activating and removing one sets the tool window model of the current client.
 */
class BackendServerToolWindowManager : ToolWindowManager() {
  private val toolWindows = ConcurrentHashMap<ClientId, MutableMap<String, BackendToolWindow>>()

  /** Makes the tool window of [session] for its model [model]; it is removed and disposed when [lifetime] ends. */
  internal fun createToolWindow(id: String, session: ClientProjectSession, model: BeToolWindow, lifetime: Lifetime) {
    val toolWindow = BackendToolWindow(id, session, model, findToolWindowFactory(id), lifetime)
    val clientToolWindows = toolWindows.getOrPut(session.clientId) { ConcurrentHashMap() }
    clientToolWindows[id] = toolWindow
    lifetime.onTermination {
      clientToolWindows.remove(id, toolWindow)
      Disposer.dispose(toolWindow.disposable)
    }
    toolWindow.init()
  }

  override fun getToolWindow(id: String?): ToolWindow? = toolWindows[ClientId.current]?.get(id)

  /** The tool window with [id] of the host's own user. */
  fun getHostToolWindow(id: String): ToolWindow? = toolWindows[ClientId.localId]?.get(id)

  fun isActiveToolWindow(id: String): Boolean = model(id)?.state?.value == BeToolWindowState.Active

  @Suppress("UNUSED_PARAMETER")
  fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    model(id)?.state?.value = BeToolWindowState.Active
    runnable?.let { ApplicationManager.getApplication().invokeLater(it) }
  }

  fun showToolWindow(id: String) {
    val state = model(id)?.state ?: return
    if (state.value != BeToolWindowState.Active) {
      state.value = BeToolWindowState.Visible
    }
  }

  @Suppress("UNUSED_PARAMETER")
  fun hideToolWindow(id: String, hideSide: Boolean) {
    model(id)?.state?.value = BeToolWindowState.Hidden
  }

  fun unregisterToolWindow(id: String) {
    clientModels(id)?.remove(id)
  }

  private fun clientModels(id: String) = toolWindows[ClientId.current]?.get(id)?.session?.protocolModel?.toolWindowsModel?.toolWindows

  private fun model(id: String): BeToolWindow? = clientModels(id)?.get(id)
}

/** The factory of the tool window with [id], as a plug-in declares it. */
fun findToolWindowFactory(id: String): ToolWindowFactory? = ToolWindowEP.EP_NAME.findFirstSafe { it.id == id }?.factory

/** The extractor that chooses the mode of the tool window with [id] for [session]'s client. */
fun findViewModelExtractor(id: String, session: ClientProjectSession): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(id, session) }
