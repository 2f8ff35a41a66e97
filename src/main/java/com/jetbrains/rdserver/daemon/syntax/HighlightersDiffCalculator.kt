/*
 * Finds which highlighting ranges disappeared and which appeared, by merging two walks sorted by
 * start and then end in a single pass. Also holds, on each highlighter, the attribute keys that
 * were last sent.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

internal fun <TOld, TNew>
        calculateDiff(old: THighlighterIterator<TOld>,
                      new: THighlighterIterator<TNew>): Pair<MutableList<TOld>, MutableList<TNew>> {
    val removed = mutableListOf<TOld>()
    val added = mutableListOf<TNew>()
    // Example: old 5..9 and new 5..7. The first inner loop skips (5 is not below 5). The second
    // adds 5..7 because 9 > 7. The outer loop then removes 5..9 once new is exhausted.
    while (!old.atEnd() || !new.atEnd()) {
        // Old values starting before the current new value no longer exist
        while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
            removed.add(old.current)
            old.advance()
        }
        // New values ending before the current old value have appeared
        while (!new.atEnd() && (old.atEnd() || old.end > new.end)) {
            added.add(new.current)
            new.advance()
        }
        // Once one side is exhausted, the loop repeats so that the inner loops drain the other
        // side.
        if (old.atEnd() || new.atEnd()) continue
        // Both values are collected unless range and attributes are unchanged
        if (old.start != new.start || old.end != new.end ||
            !old.textAttributesKeys.contentEquals(new.textAttributesKeys)) {
            removed.add(old.current)
            added.add(new.current)
        }
        // Equal pairs are passed over together, whether or not they were collected.
        new.advance()
        old.advance()
    }
    assert(old.atEnd() && new.atEnd())

    return Pair(removed, added)
}

internal var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

/**
 * Drains the iterator into a list, and disposes of it even if reading fails.
 */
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
