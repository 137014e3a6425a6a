// Stand-in for the host IDE's editor kinds, caret and selection models.
package com.intellij.openapi.editor

enum class EditorKind { MAIN_EDITOR, DIFF }

class CaretModel {
  var offset: Int = 0
}

class SelectionModel {
  var selectionStart: Int = 0
    private set
  var selectionEnd: Int = 0
    private set

  fun setSelection(startOffset: Int, endOffset: Int) {
    selectionStart = minOf(startOffset, endOffset)
    selectionEnd = maxOf(startOffset, endOffset)
  }
}
