/*
 * Computes which old highlighters to drop and which new ones to add by walking two iterators side
 * by side, and also drains an iterator into a list before disposing it.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

internal var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, iterator: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
  val removedRefs = ArrayList<TOld>()
  val addedRefs = ArrayList<TNew>()

  while (!old.atEnd() || !iterator.atEnd()) {
    // An old entry that starts before the current new one is counted as removed, and so is every
    // old entry left once the new side is exhausted.
    while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
      removedRefs.add(old.current)
      old.advance()
    }

    // A new entry ending before the old one is counted as added; for example, old 0..10 against
    // new 0..5 adds the new entry.
    while (!iterator.atEnd() && (old.atEnd() || old.end > iterator.end)) {
      addedRefs.add(iterator.current)
      iterator.advance()
    }

    // Once either side has run out, the loop only drains the other.
    if (old.atEnd() || iterator.atEnd()) continue

    // highlighters with the same range and attributes are unchanged
    if (old.start != iterator.start || old.end != iterator.end ||
        !(old.textAttributesKeys contentEquals iterator.textAttributesKeys)) {
      removedRefs.add(old.current)
      addedRefs.add(iterator.current)
    }

    iterator.advance()
    old.advance()
  }

  assert(old.atEnd() && iterator.atEnd())

  return Pair(removedRefs, addedRefs)
}

fun <T> THighlighterIterator<T>.toList(): List<T> {
  val result = mutableListOf<T>()
  try {
    while (!atEnd()) {
      result.add(current)
      advance()
    }
  }
  finally {
    dispose()
  }
  return result
}
