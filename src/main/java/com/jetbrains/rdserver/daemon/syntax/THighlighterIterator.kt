package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter

/** Walks highlighting ranges in document order (by start, then end). */
interface THighlighterIterator<T> {
  val current: T
  val start: Int
  val end: Int
  val textAttributesKeys: Array<TextAttributesKey>?
  fun atEnd(): Boolean
  fun advance()
  fun dispose()
}

/** Walks range highlighters; [keysOf] gives the attribute keys to compare (what was sent, or what is there now). */
internal class RangeHighlighterIterator(
  highlighters: Collection<RangeHighlighter>,
  private val keysOf: (RangeHighlighter) -> Array<TextAttributesKey>?,
) : THighlighterIterator<RangeHighlighter> {
  private var items: List<RangeHighlighter> = highlighters.sortedWith(compareBy({ it.startOffset }, { it.endOffset }))
  private var index = 0

  override val current: RangeHighlighter get() = items[index]
  override val start: Int get() = current.startOffset
  override val end: Int get() = current.endOffset
  override val textAttributesKeys: Array<TextAttributesKey>? get() = keysOf(current)
  override fun atEnd(): Boolean = index >= items.size
  override fun advance() { index++ }
  override fun dispose() { items = emptyList(); index = 0 }
}
