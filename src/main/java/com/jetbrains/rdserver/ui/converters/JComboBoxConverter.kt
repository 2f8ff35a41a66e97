/*
 * Converts a Swing JComboBox into a remote UI control, choosing between a view-only BeComboBox and
 * a BeEditorComboBox by whether the Swing combo is editable. Items are produced by rendering each
 * model element through the combo's own cell renderer and converting that component with
 * toBeModel. Selections made on the control side are written back to the Swing combo, bracketed by
 * the beforeModelChange and afterModelChange hooks of TrackOptions. When component change tracking
 * is on, a ListDataListener rebuilds the items for as long as the lifetime lasts. Client property
 * names and values come from a companion string table that is decoded on first use and cached per
 * slot.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Holds no per-instance state; each convert call builds a new control whose listeners and
 * subscriptions are bound to the lifetime it was given.
 */
class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {

    /**
     * The [JComboBox] is the kind of hybrid between two DSL controls: view with [BeComboBox] and text editor with [BeEditorComboBox].
     * And it can be either [editable][JComboBox.isEditable] or [not editable][!JComboBox.isEditable].
     *
     * @param component current [JComboBox] to transform
     * @param trackOptions options which suggest what kind of handlers [trackOptions] should add during transformation
     * @param lifetime current lifetime
     */
    override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // Editability is read once, here, so the kind of control returned is fixed at conversion
        // time.
        val control = if (!component.isEditable) getNonEditable(component, lifetime, trackOptions) else getEditable(component, lifetime, trackOptions)
        // This copies the enabled flag as it is now; the default property tracker on the next line
        // is registered afterwards.
        control.enabled.set(component.isEnabled)
        ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, control, lifetime)
        // The named client property's value is mapped to a validation state: two table strings
        // select error and warning, and null resets it to passed. Any other value matches no
        // branch, so the current validation result is left as it was.
        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, decodeString(89313709, 89309815, -89323402), trackOptions, lifetime) { newValue ->
            when (newValue) {
                decodeString(201120669, 201116174, -201129406) -> control.validationResult.set(ValidationResult(ValidationStates.validationError))
                decodeString(201120658, -201124820, -201129406) -> control.validationResult.set(ValidationResult(ValidationStates.validationWarning))
                null -> control.validationResult.set(ValidationResult(ValidationStates.validationPassed))
            }
        }

        // Only a Boolean true wraps the control in an empty border; null, false or any non-Boolean
        // value returns the control unwrapped.
        if (component.getClientProperty(decodeString(89313706, 89293537, -89323402)) == true) {
            return control.withBorder(BeEmptyBorder())
        }
        return control
    }

    private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
        // A mutable copy is kept because the selection callback and the list listener share it, so
        // that indexOf in onNonEditableSelected searches the same items the control shows.
        val beItems = convertNonEditableItems(component, trackOptions, lifetime).toMutableList()
        // Fallback chain: getOrNull gives null for selectedIndex -1 or an index out of range, then
        // the first item is used, and an empty model renders a null value at index 0 through a
        // throwaway JList. With three items and selectedIndex 1 the initial value is item 1; with
        // selectedIndex -1 it is item 0.
        val initial = beItems.getOrNull(component.selectedIndex)
            ?: beItems.firstOrNull()
            ?: toBeModel(component.renderer.getListCellRendererComponent(JList(), null, 0, false, false), trackOptions, lifetime)

        // The selection callback receives the chosen BeControl, and the identity mapper makes the
        // items the displayed values as they are.
        val comboBox = combobox(lifetime, beItems,
                initial,
                "",
                { onNonEditableSelected(trackOptions, component, beItems, it) },
                { it }
        )

        // Without componentChangeTrack the items stay a snapshot, and later changes to the Swing
        // model are not mirrored.
        if (!trackOptions.componentChangeTrack) return comboBox

        // All three events trigger a full rebuild instead of applying the event's interval, so
        // each event re-renders every element of the model.
        val listener = object : ListDataListener {
            override fun intervalAdded(e: ListDataEvent?) = updateItems()
            override fun intervalRemoved(e: ListDataEvent?) = updateItems()
            override fun contentsChanged(e: ListDataEvent?) = updateItems()

            // rebuilds the items, on both sides, from the current Swing model
            private fun updateItems() {
                // beItems is refilled before comboBox.values, so the indexes that
                // onNonEditableSelected computes line up with the list the control shows.
                beItems.clear()
                beItems.addAll(convertNonEditableItems(component, trackOptions, lifetime))
                comboBox.values.clear()
                comboBox.values.addAll(beItems)
            }
        }
        // The listener is added only if the lifetime is still alive and is removed when the
        // lifetime ends. It is attached to the model instance that is current at this moment.
        lifetime.bracketIfAlive({ component.model.addListDataListener(listener) }) { component.model.removeListDataListener(listener) }
        return comboBox
    }

    /**
     * Items are converted with tracking turned off, but the editor component gets the caller's
     * full trackOptions.
     */
    private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {
        val beItems = convertEditableItems(component, trackOptions, lifetime)
        val editorComponent = component.editor.editorComponent

        // The editor's Swing component becomes the combo's text model, converted with trackOptions
        // unchanged, unlike the items.
        val model = toBeModel(editorComponent, trackOptions, lifetime)
        return BeEditorComboBox(model).apply {
            values += beItems
        }.apply {
            // With the Border style, the validation results that convert sets from the client
            // property are shown on the control's border.
            validationStyle.set(ValidationStyle.Border)

            // Each index change coming from the control is written to the Swing combo. Unlike the
            // non-editable path, there is no modelChangeTrack check here.
            selectedIndex.change.advise(lifetime) { newIndex -> onEditableIndexChanged(trackOptions, component, newIndex)  }
        }
    }

    /**
     * Each element is rendered as not selected and not focused in a new JList. It is converted
     * with a TrackOptions that carries only the session and false as its second argument.
     */
    private fun convertEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): List<BeControl> =
        convertItems(component) { item: T, i: Int ->
            val itemRenderer = component.renderer.getListCellRendererComponent(JList(), item, i, false, false)
            toBeModel(itemRenderer, TrackOptions(trackOptions.session, false), lifetime)
        }

    private fun convertNonEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): List<BeControl> =
        convertItems(component) { item: T, i: Int ->
            val itemRenderer = component.renderer.getListCellRendererComponent(JList(), item, i, false, false)
            toBeModel(itemRenderer, TrackOptions(trackOptions.session, false), lifetime)
        }

    /**
     * The list is sized from model.size at call time and passes each element with its index; an
     * empty model gives an empty list.
     */
    private fun <R> convertItems(component: JComboBox<T>, itemConverter: (item: T, Int) -> R) = List(component.model.size) { i ->
        val item = component.model.getElementAt(i)
        itemConverter(item, i)
    }

    /**
     * The hooks run directly before and after the write, so caller code sees the Swing change that
     * the selectedIndex setter causes.
     */
    private fun onEditableIndexChanged(trackOptions: TrackOptions, component: JComboBox<T>, newIndex: Int) {
        trackOptions.beforeModelChange?.invoke()
        component.selectedIndex = newIndex
        trackOptions.afterModelChange?.invoke()
    }

    /**
     * When modelChangeTrack is off, a selection made on the control is never written back to
     * Swing.
     */
    private fun onNonEditableSelected(trackOptions: TrackOptions, component: JComboBox<T>, items: List<BeControl>, newValue: BeControl) {
        if (!trackOptions.modelChangeTrack) return

        trackOptions.beforeModelChange?.invoke()
        // The provider may supply a different combo to receive the selection; a null result or a
        // non-JComboBox falls back to the converted component. indexOf uses equality, so a value
        // not in items gives -1, which JComboBox treats as clearing the selection.
        val jComponent = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component
        jComponent.selectedIndex = items.indexOf(newValue)
        trackOptions.afterModelChange?.invoke()
    }

    companion object {
        /**
         * encodedStrings holds the table after the first layer has been undone; decodedStrings
         * caches final values by the same slot index.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        // splits the length-prefixed string tables and undoes their first encoding layer
        init {
            // The table has 11 slots; count advances by one for each chunk read from either source
            // string.
            val strings = arrayOfNulls<String>(11)
            var count = 0
            // The chunks are laid out back to back, each followed by one char whose code is the
            // next chunk's length; the first length is the initial chunkLength of 9. Position
            // starts at -1 and is incremented before each read, so the first chunk covers 0..8,
            // its length char is at 9, and the next chunk starts at 10.
            var data = "\u0003=\u0008`\u0001MZ\u0003=\u0001\u0003\u0001\u0003\u0012\u0015i.\u0024\u00bf\u00e2\u0015\u0099\u0091n\u00f0\u00d0I\u001e\u00bc\u00ae\u00f8\u00bb\u001b5\u0017*\u00eb-\u001b;\u00ac\u00eb\u00d9,+\u005c\u00eb\u0015\u00a2\u0009\u00b9\u0005\u00b9\u00f7\u00b1\u0085Rc\u00e9-\u0001\u0003\u0001\u0003\u0005 \u0085_\u00ac-\u0007\u0024T\u008f\u00e6,\u00d8T"
            var dataLength = "\u0003=\u0008`\u0001MZ\u0003=\u0001\u0003\u0001\u0003\u0012\u0015i.\u0024\u00bf\u00e2\u0015\u0099\u0091n\u00f0\u00d0I\u001e\u00bc\u00ae\u00f8\u00bb\u001b5\u0017*\u00eb-\u001b;\u00ac\u00eb\u00d9,+\u005c\u00eb\u0015\u00a2\u0009\u00b9\u0005\u00b9\u00f7\u00b1\u0085Rc\u00e9-\u0001\u0003\u0001\u0003\u0005 \u0085_\u00ac-\u0007\u0024T\u008f\u00e6,\u00d8T".length
            var chunkLength = 9
            var position = -1
            var key = 12
            var secondPass = false
            while (true) {
                position++
                strings[count++] = decodeChunk(data.substring(position, position + chunkLength), key)
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // Once the first source is used up, the loop reads the second source as a single
                // 2-char chunk with key 65, then stops.
                if (secondPass) break
                data = "Np"
                dataLength = "Np".length
                chunkLength = 2
                position = -1
                key = 65
                secondPass = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        /**
         * Each char is XORed with key xor a mask picked by index % 7, so the mask sequence repeats
         * every seven chars; index 8 uses the same mask as index 1.
         */
        private fun decodeChunk(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            var index = 0
            do {
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 28
                    2 -> 41
                    3 -> 65
                    4 -> 32
                    5 -> 108
                    else -> 123
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            } while (index < chars.size)
            // The result is interned, so equal strings share one instance.
            return String(chars).intern()
        }

        // decodes a table entry on first use and caches the result
        private fun decodeString(id: Int, seed: Int, salt: Int): String {
            // The slot is the low 16 bits of id xor salt xor a constant, and it must fall within
            // 0..10 to index the tables.
            val slot = (id xor salt xor 0xffffd9d8.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The low byte of the first char selects an offset through keyOffset. It is
                // subtracted from the low and second bytes of seed xor salt to give separate keys
                // for even and odd positions.
                val offset = keyOffset(chars[0].code and 0xff)
                val mixed = seed xor salt
                // A negative difference wraps into 0..255: a low byte of 5 with offset 18 gives
                // -13, then 243.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and mixed with the char just
                        // decoded, so each output char drives the next key of the same parity; the
                        // mask keeps it in 0..255.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // The cache is keyed only by slot, so later calls for that slot return this value
                // whatever seed and salt they pass.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }

        /**
         * A fixed byte lookup; the caller masks its argument to 0..255, so only 255 reaches the
         * else branch.
         */
        private fun keyOffset(value: Int): Int = when (value) {
            0 -> 18
            1 -> 235
            2 -> 139
            3 -> 56
            4 -> 189
            5 -> 22
            6 -> 50
            7 -> 185
            8 -> 30
            9 -> 232
            10 -> 241
            11 -> 195
            12 -> 71
            13 -> 210
            14 -> 225
            15 -> 196
            16 -> 255
            17 -> 8
            18 -> 234
            19 -> 122
            20 -> 192
            21 -> 100
            22 -> 90
            23 -> 48
            24 -> 13
            25 -> 200
            26 -> 59
            27 -> 70
            28 -> 95
            29 -> 113
            30 -> 31
            31 -> 3
            32 -> 91
            33 -> 230
            34 -> 130
            35 -> 101
            36 -> 25
            37 -> 214
            38 -> 165
            39 -> 0
            40 -> 85
            41 -> 174
            42 -> 197
            43 -> 104
            44 -> 103
            45 -> 11
            46 -> 201
            47 -> 68
            48 -> 73
            49 -> 51
            50 -> 17
            51 -> 202
            52 -> 246
            53 -> 170
            54 -> 222
            55 -> 218
            56 -> 188
            57 -> 75
            58 -> 147
            59 -> 144
            60 -> 182
            61 -> 127
            62 -> 136
            63 -> 229
            64 -> 114
            65 -> 143
            66 -> 166
            67 -> 76
            68 -> 172
            69 -> 142
            70 -> 12
            71 -> 150
            72 -> 47
            73 -> 240
            74 -> 206
            75 -> 34
            76 -> 64
            77 -> 58
            78 -> 152
            79 -> 7
            80 -> 141
            81 -> 180
            82 -> 191
            83 -> 226
            84 -> 74
            85 -> 41
            86 -> 26
            87 -> 164
            88 -> 29
            89 -> 53
            90 -> 199
            91 -> 161
            92 -> 158
            93 -> 159
            94 -> 115
            95 -> 119
            96 -> 135
            97 -> 134
            98 -> 27
            99 -> 236
            100 -> 93
            101 -> 37
            102 -> 245
            103 -> 110
            104 -> 57
            105 -> 183
            106 -> 23
            107 -> 151
            108 -> 98
            109 -> 181
            110 -> 39
            111 -> 121
            112 -> 194
            113 -> 149
            114 -> 216
            115 -> 82
            116 -> 80
            117 -> 219
            118 -> 106
            119 -> 211
            120 -> 33
            121 -> 43
            122 -> 209
            123 -> 208
            124 -> 66
            125 -> 112
            126 -> 20
            127 -> 60
            128 -> 16
            129 -> 89
            130 -> 244
            131 -> 63
            132 -> 5
            133 -> 79
            134 -> 137
            135 -> 227
            136 -> 96
            137 -> 171
            138 -> 4
            139 -> 253
            140 -> 72
            141 -> 1
            142 -> 128
            143 -> 118
            144 -> 15
            145 -> 24
            146 -> 28
            147 -> 62
            148 -> 52
            149 -> 92
            150 -> 87
            151 -> 160
            152 -> 178
            153 -> 252
            154 -> 155
            155 -> 179
            156 -> 9
            157 -> 193
            158 -> 78
            159 -> 175
            160 -> 99
            161 -> 19
            162 -> 54
            163 -> 116
            164 -> 254
            165 -> 102
            166 -> 250
            167 -> 146
            168 -> 132
            169 -> 65
            170 -> 243
            171 -> 167
            172 -> 97
            173 -> 223
            174 -> 123
            175 -> 251
            176 -> 83
            177 -> 148
            178 -> 117
            179 -> 81
            180 -> 40
            181 -> 69
            182 -> 228
            183 -> 249
            184 -> 61
            185 -> 187
            186 -> 212
            187 -> 186
            188 -> 184
            189 -> 145
            190 -> 224
            191 -> 94
            192 -> 190
            193 -> 21
            194 -> 173
            195 -> 213
            196 -> 44
            197 -> 153
            198 -> 162
            199 -> 107
            200 -> 10
            201 -> 205
            202 -> 220
            203 -> 177
            204 -> 109
            205 -> 169
            206 -> 248
            207 -> 126
            208 -> 67
            209 -> 237
            210 -> 168
            211 -> 215
            212 -> 233
            213 -> 88
            214 -> 154
            215 -> 111
            216 -> 105
            217 -> 36
            218 -> 6
            219 -> 42
            220 -> 55
            221 -> 203
            222 -> 32
            223 -> 157
            224 -> 120
            225 -> 138
            226 -> 231
            227 -> 45
            228 -> 163
            229 -> 129
            230 -> 247
            231 -> 2
            232 -> 198
            233 -> 207
            234 -> 133
            235 -> 49
            236 -> 239
            237 -> 14
            238 -> 84
            239 -> 35
            240 -> 156
            241 -> 204
            242 -> 140
            243 -> 238
            244 -> 131
            245 -> 108
            246 -> 77
            247 -> 38
            248 -> 221
            249 -> 124
            250 -> 46
            251 -> 176
            252 -> 242
            253 -> 125
            254 -> 217
            else -> 86
        }
    }

}
