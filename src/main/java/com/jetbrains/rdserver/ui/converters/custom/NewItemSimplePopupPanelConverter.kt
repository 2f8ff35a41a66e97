/*
 * Converts a Swing new-item popup panel into a backend UI model control. It walks the Swing
 * component tree, converts each component and keeps the first text box and the first tree grid
 * found among the converted models. Enter in the text box and double-click in the list both fire
 * the panel's apply action, and up/down in the text box cycle the list selection. The placeholder
 * label's message key comes from a packed string table that is unpacked once when the file loads,
 * then decoded per index on first use and cached.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions

import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
    override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // Each Swing descendant is converted and the descendants of its model are flattened into
        // one list. Only the first BeTextBox and the first BeTreeGrid are kept, so either may be
        // null.
        val (textField, tree) = component.allDescendants().map { it.toBeModel(trackOptions, lifetime).descendants() }.flatten()
            .let { it.filterIsInstance<BeTextBox>().firstOrNull() to it.filterIsInstance<BeTreeGrid>().firstOrNull() }

        textField?.validationStyle?.set(ValidationStyle.InnerBorder)

        // Enter runs the apply action with a null argument. The wrapper is null when no text box
        // was found.
        val textBoxBehaviorWrapper = textField?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
            component.applyAction.consume(null)
        }

        // Without a list of several items only the text field (or a placeholder label) is shown
        if (tree == null || tree.fakeRoot.children.isEmpty() || tree.fakeRoot.children.size == 1) {
            // The label is returned only when there is neither a text box nor a list of two or
            // more items.
            return textBoxBehaviorWrapper ?: label(SplitBackendBundle.message(decodeString(-39002818, -38998893, -39008852)))
        }

        // A multi-item list without a text box is returned as is, with no double-click or
        // navigation handling.
        if (textBoxBehaviorWrapper == null) {
            return tree
        }

        // Keeps a line that the up/down shortcuts select scrolled into view.
        tree.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)

        // Lines are captured once, at conversion time. Lines added to the tree later are not
        // reached by the shortcuts below.
        val lines = tree.descendantsOfType(BeTreeGridLine::class.java).toList()

        // Up/down in the text field move the selection in the list, wrapping around at the ends
        val navigatingTextBox = textBoxBehaviorWrapper.withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
            // Only the first selected line counts. If no line is selected, the key does nothing.
            val selected = lines.indexOfFirst { it.isSelected.value }
            if (selected < 0) return@withCustomShortcut
            lines[selected].isSelected.value = false
            // With three lines and index 0 selected, up clears index 0 and selects index 2.
            lines[if (selected == 0) lines.size - 1 else selected - 1].isSelected.value = true
        }.withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
            val selected = lines.indexOfFirst { it.isSelected.value }
            if (selected < 0) return@withCustomShortcut
            lines[selected].isSelected.value = false
            // With three lines and index 2 selected, down wraps around to index 0.
            lines[if (selected == lines.size - 1) 0 else selected + 1].isSelected.value = true
        }

        // Double-clicking the list applies the same action as Enter in the text box.
        val listBehaviorWrapper = tree.withDoubleClick(lifetime) {
            component.applyAction.consume(null)
        }

        // Text box above the list in a single column.
        return verticalGrid {
            row { navigatingTextBox }
            row { listBehaviorWrapper }
        }
    }

    /**
     * Depth-first walk that follows only children which are JComponents.
     */
    private fun JComponent.allDescendants(): Sequence<JComponent> =
        TreeTraverse.descendantsDfs(this) { it.components.filterIsInstance<JComponent>().asSequence() }
}

// Per-position xor values applied while unpacking the packed string table
private val PACKED_XOR = intArrayOf(56, 34, 80, 124, 115, 29, 48)

// Key offset chosen by the first char of a packed entry
private val KEY_OFFSETS = intArrayOf(
    239, 2, 30, 161, 76, 100, 108, 160, 94, 158,
    167, 174, 22, 189, 145, 52, 47, 207, 255, 3,
    48, 187, 57, 210, 133, 153, 103, 98, 28, 1,
    151, 209, 32, 143, 82, 92, 73, 119, 155, 90,
    116, 55, 13, 184, 58, 229, 24, 223, 84, 162,
    170, 126, 21, 217, 185, 38, 173, 140, 60, 135,
    252, 17, 85, 250, 172, 59, 231, 197, 218, 79,
    234, 149, 180, 216, 238, 80, 246, 106, 247, 183,
    11, 150, 254, 117, 97, 193, 242, 18, 212, 243,
    132, 54, 67, 175, 192, 165, 49, 198, 171, 70,
    248, 72, 9, 101, 249, 164, 86, 244, 227, 233,
    215, 129, 206, 181, 44, 6, 110, 208, 31, 144,
    196, 211, 66, 40, 23, 71, 105, 137, 123, 89,
    74, 37, 14, 118, 56, 81, 62, 176, 125, 141,
    152, 65, 43, 190, 224, 29, 128, 138, 182, 75,
    16, 33, 235, 226, 96, 136, 91, 34, 102, 93,
    163, 230, 77, 236, 188, 35, 147, 154, 142, 139,
    0, 199, 69, 130, 220, 222, 8, 42, 214, 146,
    241, 200, 10, 232, 157, 111, 253, 12, 219, 64,
    194, 25, 51, 127, 225, 168, 4, 46, 131, 78,
    109, 169, 20, 68, 195, 203, 204, 124, 87, 240,
    148, 83, 186, 179, 178, 191, 213, 63, 19, 27,
    201, 41, 121, 99, 26, 39, 50, 114, 245, 7,
    122, 15, 36, 202, 166, 107, 5, 115, 237, 45,
    113, 156, 95, 228, 53, 104, 112, 251, 221, 159,
    88, 134, 177, 61, 120, 205
)

/**
 * Filled when the file's top-level state initialises. decodedStrings caches decoded results by the
 * same index.
 */
private val packedStrings: Array<String?> = unpackStrings()
private val decodedStrings = arrayOfNulls<String>(11)

// Each segment is a run of length-prefixed chunks; the first chunk's length is given separately
private fun unpackStrings(): Array<String?> {
    // All segments together must yield at most 11 chunks, or the write at count goes out of
    // bounds.
    val result = arrayOfNulls<String>(11)
    var count = 0
    // Each triple holds the packed data, the length of its first chunk and a per-segment seed.
    for ((data, firstLength, seed) in listOf(Triple("NT&\u000a\u0005kFNT\u0001N\u0001N\u0001N\u001e\u0003\u00e4\u00d3s\u00c3S7V\u0015\u001d.\u00e4\u0090\u00fcL\u0096j\u00bb\u00f0\u0013\u00bat\u001aa\u00ac<\u00b1P)\u0019", 9, 91), Triple("\u000b\u0011", 2, 30))) {
        var length = firstLength
        var pos = -1
        while (true) {
            // Steps past the length char. Starting at -1 makes the first chunk begin at 0, since
            // that chunk has no prefix.
            pos++
            val chars = data.substring(pos, pos + length).toCharArray()
            for (i in chars.indices) {
                // The key depends on the segment seed and the char's position within its chunk,
                // cycling every 7 chars.
                chars[i] = (chars[i].code xor (seed xor PACKED_XOR[i % 7])).toChar()
            }
            result[count++] = String(chars).intern()
            pos += length
            if (pos >= data.length) break
            // The char right after a chunk gives the length of the next chunk.
            length = data[pos].code
        }
    }
    return result
}

private fun decodeString(id: Int, seed: Int, salt: Int): String {
    // Only the low 16 bits are kept, and the result must fall in 0..10 for the table lookups.
    val index = (id xor salt xor 0x1896) and 0xffff
    decodedStrings[index]?.let { return it }
    val chars = packedStrings[index]!!.toCharArray()
    // The low byte of the first packed char picks the offset that both keys subtract.
    val offset = KEY_OFFSETS[chars[0].code and 0xff]
    val mixed = seed xor salt
    // The even and odd keys come from the low and high bytes of seed xor salt. For example, a low
    // byte of 10 with offset 30 gives -20, which wraps to 236.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) oddKey += 256
    for (i in chars.indices) {
        if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the char just decoded.
            // Each parity stream therefore depends on the earlier output in that stream.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
    }
    val decoded = String(chars).intern()
    // Later calls with the same index return the cached string without decoding again.
    decodedStrings[index] = decoded
    return decoded
}
