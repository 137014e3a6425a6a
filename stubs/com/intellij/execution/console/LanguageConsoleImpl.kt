// Stand-in for the host IDE's language console: a console view with an input editor under its history.
package com.intellij.execution.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.Editor
import java.awt.BorderLayout

class LanguageConsoleImpl(editor: Editor, val consoleEditor: Editor) : ConsoleViewImpl(editor) {
  init {
    add(consoleEditor.component, BorderLayout.SOUTH)
  }
}
