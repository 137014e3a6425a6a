/*
 * Tests calculateDiff over two RangeHighlighterIterators: it returns the old highlighters that are
 * missing from the new ones, and the new ones missing from the old. Highlighters are matched by
 * range and attribute keys, not by identity. A separate highlighter with the same range and key as
 * an old one counts as unchanged. Adding a key to the same range counts as one removal plus one
 * addition.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.RangeHighlighterImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
  private val keyword = TextAttributesKey.createTextAttributesKey("KEYWORD")
  private val string = TextAttributesKey.createTextAttributesKey("STRING")

  /**
   * Builds a highlighter over the given offsets with exactly the given attribute keys.
   */
  private fun highlighter(start: Int, end: Int, vararg keys: TextAttributesKey): RangeHighlighter =
    RangeHighlighterImpl(start, end).apply { textAttributesKeys = arrayOf(*keys) }

  @Test
  fun `the diff holds the removed and the added highlighters`() {
    val kept = highlighter(0, 5, keyword)
    val removed = highlighter(7, 9, string)
    val old = listOf(highlighter(0, 5, keyword), removed)
    val added = highlighter(10, 12, string)

    // The new list is given out of offset order, with the 10..12 highlighter first, and kept still
    // matches its old twin.
    val (removedRefs, addedRefs) = calculateDiff(RangeHighlighterIterator(old), RangeHighlighterIterator(listOf(added, kept)))

    assertEquals(listOf(removed), removedRefs)
    assertEquals(listOf(added), addedRefs)
  }

  @Test
  fun `a highlighter with the same range but other keys is changed, and toList drains the iterator`() {
    val old = highlighter(0, 5, keyword)
    val changed = highlighter(0, 5, keyword, string)

    // Range 0..5 is unchanged, but KEYWORD alone becomes KEYWORD plus STRING. So the old
    // highlighter is removed and the new one is added.
    assertEquals(Pair(listOf(old), listOf(changed)), calculateDiff(RangeHighlighterIterator(listOf(old)), RangeHighlighterIterator(listOf(changed))))

    val iterator = RangeHighlighterIterator(listOf(changed, old))
    // toList yields both highlighters and leaves the iterator at its end.
    assertEquals(2, iterator.toList().size)
    assertTrue(iterator.atEnd())
  }
}
