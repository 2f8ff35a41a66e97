package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.ide.model.uiautomation.RichTextPart
import java.awt.Color

/** The text as one rich text run, in [foreground] or (null) the client's default colour. */
fun String.toRichText(foreground: Color? = null): RichText = RichText(listOf(RichTextPart(this, foreground?.rgb)))
