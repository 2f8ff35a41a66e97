// Stand-in for the IDE host's TextRange (com.intellij.openapi.util).
package com.intellij.openapi.util

/**
 * No check that 0 ≤ start ≤ end here, unlike the platform's constructor.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
  fun substring(text: String): String = text.substring(startOffset, endOffset)
  companion object {
    @JvmStatic fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
  }
}
