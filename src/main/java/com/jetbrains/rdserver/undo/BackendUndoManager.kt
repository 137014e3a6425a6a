package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind

/** The project's undo manager on the backend: the host's undo, and the ids under which clients know the documents. */
class BackendUndoManager(project: Project) : UndoManager(project) {
  /** The id of the referenced document's file for the client; none for a document without a file. */
  fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? =
    FileDocumentManager.getInstance().getFile(docRef.document)?.bind(session)

  /** Whether an undo or redo that a client asked for is running: the backend handles no such request. */
  fun isFrontendRequestProcessing(): Boolean = false
}
