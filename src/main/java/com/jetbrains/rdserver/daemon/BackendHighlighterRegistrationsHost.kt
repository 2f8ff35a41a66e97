/*
 * Gives a highlighter that has no properties of its own a default layer and edges that do not
 * grow, and turns a text attributes key into the model the client receives.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.jetbrains.rd.ide.model.HighlighterPropertiesModel
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

object BackendHighlighterRegistrationsHost {
  /** The properties of a highlighter of [key] that has none of its own. */
  @JvmStatic fun createDefaultProperties(@Suppress("UNUSED_PARAMETER") key: TextAttributesKey): HighlighterPropertiesModel =
    HighlighterPropertiesModel(HighlighterLayer.ADDITIONAL_SYNTAX, isGreedyToLeft = false, isGreedyToRight = false)
}

/**
 * Recurses through fallbackAttributeKey, so the model nests one level for each fallback and stops
 * at the first key that has none.
 */
fun TextAttributesKey.toModel(): TextAttributesKeyModel = TextAttributesKeyModel(externalName, fallbackAttributeKey?.toModel())
