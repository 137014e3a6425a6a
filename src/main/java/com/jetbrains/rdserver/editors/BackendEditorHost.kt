package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

/** The editors that clients show: each is known to its client by a text control id. */
object BackendEditorHost {
  /** The client an editor is shown to and the id of its text control there, put by what shows it to the client. */
  val TEXT_CONTROL: Key<Pair<ClientId, TextControlId>> = Key.create("BackendEditorHost.textControl")

  fun textControlIdForSession(editor: Editor, session: ClientAppSession): TextControlId? =
    editor.getUserData(TEXT_CONTROL)?.takeIf { it.first == session.clientId }?.second
}
