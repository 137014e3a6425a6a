/*
 * Answers a client's Alt+Enter request. It finds the client's open editor of the requested file,
 * computes the intentions at the caret offset, and builds a popup menu model under a fresh
 * lifetime that ends the previous menu. The handler runs under the client's id. createMenu is
 * synchronized, so concurrent requests do not race on the menu lifetime. Intention previews reach
 * the client only as HTML.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewInfo
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdAltEnterRequest
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.altEnterModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import java.nio.file.Path

/** Answers a client's Alt+Enter in one of its editors with the menu of the intentions at its caret, one menu at a time. */
class BackendAltEnterHost(private val session: ClientProjectSession) : LifetimedService() {
  /**
   * The lifetime of the menu built last; terminating it tears that menu's model down.
   */
  private var menuLifetime: LifetimeDefinition? = null

  init {
    session.protocolModel.altEnterModel.showIntentions.set { request: RdAltEnterRequest -> ClientId.withClientId(session.clientId) { createMenu(request) } }
  }

  @Synchronized
  private fun createMenu(request: RdAltEnterRequest): RdPopupMenuModel? {
    // The request path is relative to the project folder. Normalizing makes, for example,
    // src/../A.kt resolve to A.kt under the base, so it can equal the editor's path. Without a
    // base path, no menu is built.
    val path = Path.of(session.project.basePath ?: return null).resolve(request.filePath).normalize()
    // Only editors of this client's app session are searched, and if the file is not open there
    // the answer is null.
    val editor = ClientEditorManager.getInstance(session.appSession).editors.firstOrNull { it.virtualFile.toNioPath() == path } ?: return null
    val file = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return null
    val cachedIntentions = ShowIntentionActionsHandler.calcCachedIntentions(editor, file, request.caretOffset)
    // The previous menu ends only once the lookups above have succeeded, so a request that returns
    // null early leaves it alive.
    menuLifetime?.terminate()
    val lifetime = serviceLifetime.createNested().also { menuLifetime = it }
    return AltEnterMenu(session, editor).createModel(lifetime, cachedIntentions)
  }
}

/**
 * Previews other than HTML become null and are not sent.
 */
internal fun IntentionPreviewInfo.toRd(): RdIntentionPreviewInfo? = when (this) {
  is IntentionPreviewInfo.Html -> RdIntentionPreviewHtml(content)
  else -> null
}
