/*
 * Checks calculateDiff, which compares the highlighters last sent with the current ones through
 * two RangeHighlighterIterator views of one markup model, and checks that draining an iterator
 * yields document order and leaves it at its end.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.markup.MarkupModelImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
  private val k1 = TextAttributesKey.createTextAttributesKey("K1")
  private val k2 = TextAttributesKey.createTextAttributesKey("K2")
  private val model = MarkupModelImpl(DocumentImpl("0123456789"))
  private fun h(start: Int, end: Int, key: TextAttributesKey = k1) = model.addRangeHighlighter(key, start, end, 0)
  /**
   * Current view: the single textAttributesKey wrapped in an array, or null when the highlighter
   * has no key.
   */
  private fun current(list: List<RangeHighlighter>) = RangeHighlighterIterator(list) { it.textAttributesKey?.let { k -> arrayOf(k) } }
  /**
   * Sent view: textAttributesKeys, which the test sets to the keys as last sent.
   */
  private fun sent(list: List<RangeHighlighter>) = RangeHighlighterIterator(list) { it.textAttributesKeys }

  @Test fun `the diff holds removed and added highlighters, not unchanged ones`() {
    val same = h(0, 2); val rekeyed = h(3, 5); val gone = h(6, 8); val samePlace = h(6, 8)
    // All four start as sent with k1; same keeps k1 as its current key, so it is expected in
    // neither result.
    listOf(same, rekeyed, gone, samePlace).forEach { it.textAttributesKeys = arrayOf(k1) }
    rekeyed.textAttributesKey = k2
    samePlace.textAttributesKey = k2
    gone.dispose()
    val came = h(4, 9)
    // Given out of document order; came at 4..9 must still be found as new.
    val now = listOf(came, samePlace, rekeyed, same)
    val (removed, added) = calculateDiff(sent(listOf(gone, same, samePlace, rekeyed)), current(now))
    assertEquals(setOf(rekeyed, gone, samePlace), removed.toSet())
    assertEquals(setOf(rekeyed, came, samePlace), added.toSet())
  }

  @Test fun `toList drains in document order and disposes`() {
    val a = h(5, 6); val b = h(1, 9); val c = h(1, 3)
    val iterator = current(listOf(a, b, c))
    // c and b both start at 1, and c ends earlier, so it comes first; a starts at 5 and comes
    // last.
    assertEquals(listOf(c, b, a), iterator.toList())
    assertTrue(iterator.atEnd())
  }
}
