package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** The id of the text control that shows an editor on the client, kept in the editor's user data. */
val TEXT_CONTROL_ID: Key<String> = Key.create("TEXT_CONTROL_ID")

fun Editor.getTextControlId(): String? = getUserData(TEXT_CONTROL_ID)
