// Stand-in for the IDE host's HTML builder (com.intellij.openapi.util.text): text chunks (escaped) and elements.
package com.intellij.openapi.util.text

abstract class HtmlChunk {
  abstract fun appendTo(builder: StringBuilder)
  override fun toString(): String = buildString { appendTo(this) }

  class Text(private val text: String) : HtmlChunk() {
    override fun appendTo(builder: StringBuilder) {
      for (c in text) when (c) {
        '<' -> builder.append("&lt;"); '>' -> builder.append("&gt;"); '&' -> builder.append("&amp;"); '"' -> builder.append("&quot;")
        '\n' -> builder.append("<br/>")
        else -> builder.append(c)
      }
    }
  }

  /**
   * Holds only a tag and its children, unlike the host's Element, which can also carry attributes.
   */
  class Element(private val tag: String, private val children: List<HtmlChunk> = emptyList()) : HtmlChunk() {
    fun children(chunks: List<HtmlChunk>): Element = Element(tag, children + chunks)
    override fun appendTo(builder: StringBuilder) {
      if (children.isEmpty() && tag == "br") { builder.append("<br/>"); return }
      builder.append('<').append(tag).append('>')
      children.forEach { it.appendTo(builder) }
      builder.append("</").append(tag).append('>')
    }
  }

  companion object {
    @JvmStatic fun text(text: String): HtmlChunk = Text(text)
    @JvmStatic fun html(): Element = Element("html")
    @JvmStatic fun br(): Element = Element("br")
  }
}

class HtmlBuilder {
  private val chunks = ArrayList<HtmlChunk>()
  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))
  fun append(chunk: HtmlChunk): HtmlBuilder = apply { chunks.add(chunk) }
  fun br(): HtmlBuilder = append(HtmlChunk.br())
  fun wrapWith(element: HtmlChunk.Element): HtmlChunk.Element = element.children(chunks)
  override fun toString(): String = buildString { chunks.forEach { it.appendTo(this) } }
}
