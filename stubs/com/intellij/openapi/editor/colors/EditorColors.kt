// Stand-in for the IDE host's colour schemes (com.intellij.openapi.editor.colors): attributes of each key.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

object CodeInsightColors {
  @JvmField val HYPERLINK_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("HYPERLINK_ATTRIBUTES")
  @JvmField val FOLLOWED_HYPERLINK_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("FOLLOWED_HYPERLINK_ATTRIBUTES")
}

class EditorColorsScheme(val name: String) {
  private val attributes = java.util.concurrent.ConcurrentHashMap<TextAttributesKey, TextAttributes>()
  val attributesKeys: Set<TextAttributesKey> get() = attributes.keys.toSet()
  /** The key's own attributes, else those of its fallback key. */
  fun getAttributes(key: TextAttributesKey?): TextAttributes? = key?.let { attributes[it] ?: getAttributes(it.fallbackAttributeKey) }
  fun setAttributes(key: TextAttributesKey, value: TextAttributes?) { if (value == null) attributes.remove(key) else attributes[key] = value }
}

class EditorColorsManager {
  /**
   * Only the two hyperlink keys are set, whereas the platform fills its global scheme from the
   * user's chosen colour scheme.
   */
  val globalScheme: EditorColorsScheme = EditorColorsScheme("Default").apply {
    setAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES, TextAttributes(foregroundColor = Color(0x287BDE), effectColor = Color(0x287BDE)))
    setAttributes(CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES, TextAttributes(foregroundColor = Color(0x6E4BD2), effectColor = Color(0x6E4BD2)))
  }

  companion object {
    @JvmStatic fun getInstance(): EditorColorsManager = com.intellij.openapi.application.ApplicationManager.getApplication().getService(EditorColorsManager::class.java)
  }
}
