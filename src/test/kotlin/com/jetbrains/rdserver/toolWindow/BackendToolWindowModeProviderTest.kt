/*
 * Checks which ToolWindowExtractorMode BackendToolWindowModeProvider picks for a tool window id
 * and a client session. All extensions go onto one disposable: two extractor entries with fixed
 * modes, a tool window declared with a ViewModelToolWindowFactory, and a FALLBACK extractor that
 * applies only to Mirrored for controllers. The assertions fix the order of sources: an applicable
 * extractor beats the declared mode, a ViewModelToolWindowFactory gives PER_CLIENT, and a null id
 * or an UNSUPPORTED window asked for by a controller gives DISABLE.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.rdserver.TestHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendToolWindowModeProviderTest {
  @Test
  fun `a tool window's mode comes from its extractor, its extension or its factory, and a controller's unsupported one is disabled`() = TestHost().use { host ->
    val guest = host.connect(ClientType.GUEST)
    val controller = host.connect(ClientType.CONTROLLER)
    val disposable = Disposer.newDisposable()
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Mirrored", ToolWindowExtractorMode.MIRROR), disposable)
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Unsupported", ToolWindowExtractorMode.UNSUPPORTED), disposable)
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("PerClient", object : ViewModelToolWindowFactory {
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) = Unit
    }), disposable)
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = ToolWindowExtractorMode.FALLBACK
      override fun isApplicable(toolWindowId: String, session: ClientProjectSession) = toolWindowId == "Mirrored" && session.isController
    }, disposable)
    // The finally disposes the disposable, so these extensions are unregistered even when an
    // assertion fails and don't leak into other tests.
    try {
      fun mode(id: String?, session: ClientProjectSession) = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
      assertEquals(ToolWindowExtractorMode.DISABLE, mode(null, guest))
      assertEquals(ToolWindowExtractorMode.MIRROR, mode("Mirrored", guest))
      // Same id as for the guest, but here the extractor applies, and its FALLBACK overrides the
      // MIRROR declared for Mirrored.
      assertEquals(ToolWindowExtractorMode.FALLBACK, mode("Mirrored", controller))
      assertEquals(ToolWindowExtractorMode.PER_CLIENT, mode("PerClient", guest))
      assertEquals(ToolWindowExtractorMode.UNSUPPORTED, mode("Unsupported", guest))
      // Unsupported stays UNSUPPORTED for a guest but becomes DISABLE for a controller.
      assertEquals(ToolWindowExtractorMode.DISABLE, mode("Unsupported", controller))
    }
    finally {
      Disposer.dispose(disposable)
    }
  }
}
