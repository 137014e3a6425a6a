// Stand-in for the host IDE's console view: a panel that shows its editor.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import java.awt.BorderLayout
import javax.swing.JPanel

open class ConsoleViewImpl(val editor: Editor) : JPanel(BorderLayout()) {
  init {
    add(editor.component)
  }
}
