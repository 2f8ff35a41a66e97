// Stand-in for the IDE host's console hyperlink support (com.intellij.execution.impl): a line's text.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Document

object EditorHyperlinkSupport {
  @JvmStatic fun getLineText(document: Document, lineNumber: Int, includeEol: Boolean): String {
    val end = document.getLineEndOffset(lineNumber)
    val withEol = if (includeEol && end < document.textLength) end + 1 else end
    return document.text.substring(document.getLineStartOffset(lineNumber), withEol)
  }
}
