// Stand-in for the host IDE's range highlighters: a highlighted range of a document that keeps user data.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

interface RangeHighlighter : UserDataHolder {
  val startOffset: Int
  val endOffset: Int
}

class RangeHighlighterImpl(override val startOffset: Int, override val endOffset: Int) : UserDataHolderBase(), RangeHighlighter
