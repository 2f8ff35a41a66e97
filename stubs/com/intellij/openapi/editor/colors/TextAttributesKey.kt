// Stand-in for the IDE host's text attributes keys (com.intellij.openapi.editor.colors): a named key,
// one instance per name, optionally falling back to another key.
package com.intellij.openapi.editor.colors

import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
  override fun toString() = externalName

  companion object {
    private val registered = ConcurrentHashMap<String, TextAttributesKey>()
    @JvmStatic fun createTextAttributesKey(externalName: String): TextAttributesKey = find(externalName)
    @JvmStatic fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey?): TextAttributesKey =
      registered.computeIfAbsent(externalName) { TextAttributesKey(it, fallbackAttributeKey) }
    @JvmStatic fun find(externalName: String): TextAttributesKey =
      registered.computeIfAbsent(externalName) { TextAttributesKey(it, null) }
  }
}
