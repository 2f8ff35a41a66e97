package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

internal fun <TOld, TNew>
        calculateDiff(old: THighlighterIterator<TOld>,
                      iterator: THighlighterIterator<TNew>): Pair<MutableList<TOld>, MutableList<TNew>> {
    val result1 = mutableListOf<TOld>()
    val result2 = mutableListOf<TNew>()
    while (!old.atEnd() || !iterator.atEnd()) {
        // Old values starting before the current new value no longer exist
        while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
            result1.add(old.current)
            old.advance()
        }
        // New values ending before the current old value have appeared
        while (!iterator.atEnd() && (old.atEnd() || old.end > iterator.end)) {
            result2.add(iterator.current)
            iterator.advance()
        }
        if (old.atEnd() || iterator.atEnd()) continue
        // Both values are collected unless range and attributes are unchanged
        if (old.start != iterator.start || old.end != iterator.end ||
            !old.textAttributesKeys.contentEquals(iterator.textAttributesKeys)) {
            result1.add(old.current)
            result2.add(iterator.current)
        }
        iterator.advance()
        old.advance()
    }
    assert(old.atEnd() && iterator.atEnd())

    return Pair(result1, result2)
}

internal var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

internal fun <T : Any> THighlighterIterator<T>.toList() = run {
    val list = mutableListOf<T>()
    try {
        while (!atEnd()) {
            list.add(current)
            advance()
        }
    } finally {
        dispose()
    }
    list
}
