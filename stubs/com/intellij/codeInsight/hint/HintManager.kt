// Stand-in for the host IDE's editor hints: it keeps the error hints shown in editors until they are hidden.
package com.intellij.codeInsight.hint

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import java.util.concurrent.CopyOnWriteArrayList

class HintManager {
  private val hints = CopyOnWriteArrayList<Pair<Editor, String>>()

  /** The error hints shown now, each with its editor. */
  val errorHints: List<Pair<Editor, String>> get() = hints.toList()

  fun showErrorHint(editor: Editor, text: String) {
    hints += editor to text
  }

  fun hideAllHints() = hints.clear()

  companion object {
    @JvmStatic
    fun getInstance(): HintManager = application.service()
  }
}
