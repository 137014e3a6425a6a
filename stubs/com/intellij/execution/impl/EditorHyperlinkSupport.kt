// Stand-in for the host IDE's console hyperlink support: the text of a document's line.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Document

class EditorHyperlinkSupport {
  companion object {
    @JvmStatic
    fun getLineText(document: Document, lineNumber: Int, includeEol: Boolean): String {
      val end = if (includeEol && lineNumber + 1 < document.lineCount) document.getLineStartOffset(lineNumber + 1) else document.getLineEndOffset(lineNumber)
      return document.text.substring(document.getLineStartOffset(lineNumber), end)
    }
  }
}
