// Stand-in for the host IDE's per-client editor manager: the editors a client has open, each knowing its client.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class ClientEditorManager(private val session: ClientAppSession) : Disposable {
  private val openEditors = CopyOnWriteArrayList<ClientEditor>()

  val editors: List<Editor> get() = openEditors.toList()

  fun createEditor(document: Document, file: VirtualFile): Editor = ClientEditor(session.clientId, document, file).also { openEditors += it }

  fun releaseEditor(editor: Editor) {
    if (openEditors.remove(editor)) (editor as ClientEditor).release()
  }

  override fun dispose() = editors.forEach(::releaseEditor)

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): ClientEditorManager = session.service()

    @JvmStatic
    fun getClientId(editor: Editor): ClientId? = (editor as? ClientEditor)?.clientId
  }
}

private class ClientEditor(val clientId: ClientId, document: Document, file: VirtualFile) : EditorImpl(document, file)
