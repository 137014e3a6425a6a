package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor

/** The id of the text control that shows an editor on its client. */
fun Editor.getTextControlId(): String? = getUserData(BackendEditorHost.TEXT_CONTROL)?.second?.id
