// Stand-in for the IDE host's text attributes (com.intellij.openapi.editor.markup): colours and font type of a text range.
package com.intellij.openapi.editor.markup

import java.awt.Color

data class TextAttributes(val foregroundColor: Color? = null, val backgroundColor: Color? = null, val effectColor: Color? = null, val fontType: Int = 0)
