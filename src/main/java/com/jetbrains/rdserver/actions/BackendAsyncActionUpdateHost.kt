/*
 * Turns the caches of an expanded action update session into three lists for a client:
 * presentations by action id, children by group id, and inline actions by action id.
 * dumpUpdateSessionCaches visits each cached entry, skips separators, empty actions, composite
 * wrappers and FrontendOnly actions, resolves an id for the rest and files the entry by its cache
 * key. It then computes presentations, in parallel, for groups that had children cached but no
 * presentation. Given a target group, it logs an error for an empty result or for sub-groups
 * without cached children. Cache keys and log texts come from a string table that is built at load
 * and decrypted lazily, one slot at a time.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Both tables must be ready before any property below decodes a string.
private val encryptedStrings: Array<String?> = decodeStringTable()
/**
 * Same size as the table built by decodeStringTable; a null slot means that string has not been
 * decrypted yet.
 */
private val decryptedStrings: Array<String?> = arrayOfNulls<String?>(15)

/**
 * Logs under BackendAsyncActionHost's class, shared by this file's functions.
 */
internal val LOG: Logger = Logger.getInstance(BackendAsyncActionHost::class.java)

/**
 * Created while the file's top-level values initialise, so decodeString already runs during that
 * initialisation.
 */
internal val CompositeIdWrapperGroupKey: Key<List<AnAction>> = Key.create<List<AnAction>>(compositeIdWrapperGroupKeyName)

/**
 * The update session must already be expanded; the result is the presentation models, the children
 * models and the inline-action models, in that order.
 */
suspend fun dumpUpdateSessionCaches(
    updateSession: SuspendingUpdateSession,
    session: ClientAppSession,
    converter: BackendActionConverter,
    options: BackendActionConverter.Options,
    targetGroup: ActionGroup?,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
    // Fetched once, before the visit, because the callback is a plain function and cannot suspend
    // to look the service up.
    val holder: DynamicActionsIdHolder = session.serviceAsync<DynamicActionsIdHolder>()
    val presentationResult = ArrayList<ActionIdAndPresentationModel>()
    // Records which ids already have a presentation, so that the later pass computes only the
    // missing ones.
    val presentationSet = HashSet<String>()
    // Maps a group's id to the group for every entry under the children key; the later
    // presentation pass and the target-group check read it. A later group with the same id
    // replaces an earlier one.
    val childrenMap = HashMap<String, AnAction>()

    val inlineActions = ArrayList<GroupIdAndChildrenModel>()
    val childrenResult = ArrayList<GroupIdAndChildrenModel>()

    updateSession.visitCaches(
        fun(action, key, value) {
            if (action is Separator) return
            if (action is EmptyAction) return
            if (action is CompositeIdWrapperGroup) return

            // Do not dump FrontendOnly actions.
            val actionRemoteBehaviour = (action as? ActionRemoteBehaviorSpecification)?.behavior
            if (actionRemoteBehaviour == ActionRemoteBehavior.FrontendOnly) return

            // This is the same three-step chain as BackendActionConverter.getId (provider id, then
            // mergeId, then an id created by the holder), so a group's id here matches the id its
            // parent's children list gives it, and the id is never null.
            var actionId = BackendActionIdProvider.getId(action, session)
            if (actionId == null) {
                actionId = (action as? ActionWithMergeId)?.mergeId
                if (actionId == null) {
                    actionId = holder.getOrCreateId(action)
                }
            }
            // An entry whose key matches neither cache key adds nothing.
            when (key) {
                presentationCacheKey -> {
                    // Entries under the presentation key are cast to Presentation; any other value
                    // type would throw ClassCastException.
                    val presentation = value as Presentation
                    val model = presentation.toModel(action)
                    presentationResult.add(ActionIdAndPresentationModel(actionId, model))
                    presentationSet.add(actionId)
                    // A null property means the action has no inline actions, and no inline model
                    // is added for it.
                    val inlineActionsProperty = presentation.getClientProperty(ActionUtil.INLINE_ACTIONS)

                    if (inlineActionsProperty != null) {
                        // createModel drops empty actions, and drops separators when options
                        // exclude them, so the inline list can be shorter than the property.
                        inlineActions.add(GroupIdAndChildrenModel(
                            actionId,
                            inlineActionsProperty.mapNotNull { converter.createModel(it, options) }))
                    }
                }

                childrenCacheKey -> {
                    val childActions = value as List<AnAction>

                    childrenResult.add(
                        GroupIdAndChildrenModel(
                            actionId,
                            childActions
                                .filterNot {
                                    // FrontendOnly children are removed before conversion, just as
                                    // their own cache entries are skipped above.
                                    val actionRemoteBehavior =
                                        (it as? ActionRemoteBehaviorSpecification)?.behavior
                                    actionRemoteBehavior == ActionRemoteBehavior.FrontendOnly
                                }
                                .mapNotNull { converter.createModel(it, options) }
                        )
                    )
                    childrenMap.put(actionId, action)
                }
            }
        }
    )
    // coroutineScope returns only when every async has finished; if one fails, the others are
    // cancelled and the exception reaches the caller.
    coroutineScope {
        // For example, a group with cached children but no cached presentation gets one computed
        // here, while a group that has both is skipped.
        childrenResult.filter { !presentationSet.contains(it.id) }
            .map { async {
                // The !! holds because every id in childrenResult was put into childrenMap in the
                // same branch that added it.
                val action = childrenMap.get(it.id)!!
                val presentation = updateSession.presentationSuspend(action)
                ActionIdAndPresentationModel(it.id, presentation.toModel(action))
            } }.awaitAll()
            .toCollection(presentationResult)
    }

    // Without a target group no check is made; the check only logs and never changes the returned
    // lists.
    if (targetGroup != null) {
        checkResultForTargetGroup(targetGroup, session, presentationResult, childrenResult, childrenMap)
    }
    return Triple(presentationResult, childrenResult, inlineActions)
}

private fun checkResultForTargetGroup(
    targetGroup: ActionGroup,
    session: ClientAppSession,
    presentations: List<ActionIdAndPresentationModel>,
    children: List<GroupIdAndChildrenModel>,
    childrenMap: HashMap<String, AnAction>,
) {
    // Nothing was dumped at all, so the group id is logged; a null id appears in the message as
    // "null".
    if (presentations.isEmpty() && children.isEmpty()) {
        val groupId = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
        LOG.error(emptyResultMessagePrefix + targetGroup.javaClass.name + emptyResultMessageInfix + groupId)
        // Returning here keeps the missing-children error from also being logged for an empty
        // result.
        return
    }

    // A composite wrapper is checked through each action it wraps; any other group is checked as
    // itself.
    val actions = (targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)
    // Non-group actions are ignored; a sub-group is reported when no children were cached under
    // its id. For example, if a wrapper holds groups A and B and only A's children were cached,
    // the result is B's id alone.
    val result = actions.filterIsInstance<ActionGroup>().mapNotNull { subGroup ->
        BackendActionIdProvider.getId(subGroup, session).takeIf { childrenMap.get(it) == null }
    }.joinToString(missingChildrenSeparator)
    // An empty string means every checked sub-group had cached children.
    if (result.isNotEmpty()) {
        LOG.error(missingChildrenMessagePrefix + result)
    }
}

/**
 * Each getter calls decodeString on every read, and only the first read of a slot decrypts it
 * because of the per-slot cache.
 */
private val compositeIdWrapperGroupKeyName: String get() = decodeString(1414254485, 1414240160, 1414254026)
private val presentationCacheKey: String get() = decodeString(-2005660367, -2005661593, -2005659798)
private val childrenCacheKey: String get() = decodeString(-2005660366, 2005634726, -2005659798)
private val emptyResultMessagePrefix: String get() = decodeString(1858217947, 1858225829, 1858217352)
private val emptyResultMessageInfix: String get() = decodeString(1858217944, 1858227546, 1858217352)
private val missingChildrenSeparator: String get() = decodeString(1858217950, 1858212660, 1858217352)
private val missingChildrenMessagePrefix: String get() = decodeString(1858217951, -1858220183, 1858217352)

// Unpacks the two length-prefixed segment blobs into the encrypted string table.
private fun decodeStringTable(): Array<String?> {
    // Fifteen slots, matching decryptedStrings, which decodeString indexes with the same slot
    // numbers.
    val table = arrayOfNulls<String?>(15)
    var count = 0
    // The first blob fills slots from 0, and the count it returns is where the second blob's
    // strings start.
    count = unpackSegments("0Bc\u0002a\u0015\u00060Bc\u0002a\u0015\u00060Bc\u0002a\u0015\u00060Bc\u0002a\u0015\u00060Bc\u0002a\u0015\u00060Bc\u0002a\u0015\u00060Bc\u0002a6;\u009ey\u00fb9\u00a9\u00a6\u00ac1)a\u000bT\u00d9y\u00bb\u009f\u00bbT\u00e6\u00b7\u0083@\u00c9u\u00a3\u00ef\u00fe=o\u000bA^\u0081\u001b\u0000\u00cb(\u00f0Xa\u00e1s\u00be\u00a9LO\u00bd\u00d6\u00fb4\u00db\u00b6\u0005\u000cp\u0098-\u0087\u00c4d\u00c8m\u0004\u0000<M\u00010\u0002\u00c5!.\u0090\u00fed\u0002\u0095\u00b5\u00ca\u0016\u0012A:\u00d9\u00e8\u00b3\u00a5\u00bb\u00080/~]<'!\u00a5@%\u00cc\u00b7\u00b3\u00889\u00c6\u0013\u00bf3%)=\u00f6\u009e5;\u0004\u00ce\u007f\u00010\u00010\u00010\u000c\u00bf\u00d1\u0001\u00b7\u0009X>\u00d3C\u00b3?\u00d9\u0008\u00f1C\u00b5\u00a3\u0013:M\u000f\u00010\u00010", '/'.code, 17, table, count)
    // The second blob's final count is not used; its strings simply follow the first blob's in the
    // table.
    unpackSegments(".`\u00ae\u00fc?\u008fnB&\u00d6k\u00a8\u00ea\u00ab\u00cb\u0082O^\u0022\u0098\u00e6\u0080\u00e4\u00ad\u0085\u00ab", '\u001a'.code, 124, table, count)
    return table
}

/**
 * Cuts the blob into segments: the caller gives the first segment's length, and each later segment
 * starts with a char holding its own length. Each segment is unmasked and stored in successive
 * slots from start, and the next free slot is returned. Each segment must hold at least one char,
 * because the do-while reads chars[0] before it checks the size, and the lengths must stay inside
 * the blob or substring throws.
 */
private fun unpackSegments(blob: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var offset = 0
    var length = firstLength
    while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
            // The mix repeats every seven chars within a segment; for example, index 9 takes the
            // same mix as index 2.
            val mix = when (index % 7) {
                0 -> 12
                1 -> 126
                2 -> 95
                3 -> 62
                4 -> 93
                5 -> 41
                else -> 58
            }
            // The XOR works on the char code as an Int, and toChar keeps only the low 16 bits of
            // the result.
            chars[index] = (chars[index].code xor (seed xor mix)).toChar()
            index++
        } while (index < chars.size)
        // Interning makes equal strings share one instance.
        into[count++] = String(chars).intern()
        offset += length
        // The loop ends once the offset reaches the end of the blob, so a blob that ends exactly
        // after a segment returns there.
        if (offset >= blob.length) {
            return count
        }
        // Each following segment is preceded by a char holding its length.
        length = blob[offset].code
        offset++
    }
}

/**
 * The slot is the low 16 bits of indexBits xor mask xor 0x0252. It must fall inside the 15-slot
 * tables and name a non-null table entry, or the array access or the !! throws.
 */
private fun decodeString(indexBits: Int, keyBits: Int, mask: Int): String {
    val slot = (indexBits xor mask xor 0x0252) and 0xFFFF
    // Only the first call for a slot decrypts. The tables are not locked, so two first calls at
    // once both decrypt and store the same string.
    if (decryptedStrings[slot] == null) {
        val charArray = encryptedStrings[slot]!!.toCharArray()
        // The shift is picked by the low byte of the first encrypted char; every value from 0 to
        // 254 has its own entry and 255 falls to the else branch.
        val shift = when (charArray[0].code and 0xFF) {
            0 -> 0x83
            1 -> 0xB4
            2 -> 0x5D
            3 -> 0x49
            4 -> 0x1E
            5 -> 0x8E
            6 -> 0x0E
            7 -> 0xF8
            8 -> 0x48
            9 -> 0xED
            10 -> 0x7A
            11 -> 0xBD
            12 -> 0x61
            13 -> 0x40
            14 -> 0xC9
            15 -> 0xB3
            16 -> 0x2C
            17 -> 0x26
            18 -> 0xDC
            19 -> 0x5B
            20 -> 0x60
            21 -> 0x9B
            22 -> 0x67
            23 -> 0x0D
            24 -> 0x08
            25 -> 0xDD
            26 -> 0x20
            27 -> 0x46
            28 -> 0xF9
            29 -> 0xD7
            30 -> 0x4B
            31 -> 0xCF
            32 -> 0xFC
            33 -> 0x9A
            34 -> 0x80
            35 -> 0xAC
            36 -> 0x51
            37 -> 0x95
            38 -> 0xC5
            39 -> 0xF6
            40 -> 0x96
            41 -> 0x9C
            42 -> 0x98
            43 -> 0x42
            44 -> 0x02
            45 -> 0x12
            46 -> 0x94
            47 -> 0x30
            48 -> 0xE3
            49 -> 0x23
            50 -> 0x03
            51 -> 0x36
            52 -> 0xBB
            53 -> 0x77
            54 -> 0x4C
            55 -> 0x8B
            56 -> 0x1C
            57 -> 0x25
            58 -> 0x86
            59 -> 0xE5
            60 -> 0xCD
            61 -> 0xBA
            62 -> 0xEE
            63 -> 0xA7
            64 -> 0x5A
            65 -> 0xFD
            66 -> 0x2B
            67 -> 0x07
            68 -> 0x65
            69 -> 0x9D
            70 -> 0xAB
            71 -> 0x56
            72 -> 0xE2
            73 -> 0xE8
            74 -> 0x21
            75 -> 0x84
            76 -> 0xDE
            77 -> 0xF0
            78 -> 0x16
            79 -> 0x89
            80 -> 0x0A
            81 -> 0xE7
            82 -> 0x35
            83 -> 0x1D
            84 -> 0xDF
            85 -> 0x99
            86 -> 0xEB
            87 -> 0x92
            88 -> 0x70
            89 -> 0x8C
            90 -> 0xE0
            91 -> 0x14
            92 -> 0xAF
            93 -> 0x7C
            94 -> 0x4D
            95 -> 0x97
            96 -> 0xA8
            97 -> 0xD9
            98 -> 0x8D
            99 -> 0xE9
            100 -> 0x19
            101 -> 0x15
            102 -> 0x78
            103 -> 0x69
            104 -> 0x13
            105 -> 0x4E
            106 -> 0xA0
            107 -> 0x0C
            108 -> 0xDA
            109 -> 0x91
            110 -> 0xD0
            111 -> 0xF5
            112 -> 0x27
            113 -> 0x0F
            114 -> 0x73
            115 -> 0x18
            116 -> 0xB7
            117 -> 0x2E
            118 -> 0x6B
            119 -> 0x52
            120 -> 0x1A
            121 -> 0x0B
            122 -> 0xCB
            123 -> 0xD4
            124 -> 0x62
            125 -> 0x82
            126 -> 0xD6
            127 -> 0x74
            128 -> 0xEF
            129 -> 0x3C
            130 -> 0x5C
            131 -> 0x33
            132 -> 0x22
            133 -> 0x6D
            134 -> 0x87
            135 -> 0x53
            136 -> 0xB9
            137 -> 0x9E
            138 -> 0xF4
            139 -> 0x28
            140 -> 0x4A
            141 -> 0x09
            142 -> 0x3F
            143 -> 0xC0
            144 -> 0x50
            145 -> 0x90
            146 -> 0x79
            147 -> 0x38
            148 -> 0x81
            149 -> 0x3E
            150 -> 0x37
            151 -> 0xB2
            152 -> 0xA5
            153 -> 0x64
            154 -> 0xA2
            155 -> 0x54
            156 -> 0x58
            157 -> 0x9F
            158 -> 0xF2
            159 -> 0x2F
            160 -> 0x71
            161 -> 0xEA
            162 -> 0x3B
            163 -> 0xDB
            164 -> 0x6E
            165 -> 0xBF
            166 -> 0x57
            167 -> 0x76
            168 -> 0xC4
            169 -> 0x5F
            170 -> 0x44
            171 -> 0xC2
            172 -> 0x8F
            173 -> 0xBE
            174 -> 0xB0
            175 -> 0xA4
            176 -> 0xF3
            177 -> 0x24
            178 -> 0xBC
            179 -> 0x4F
            180 -> 0xD1
            181 -> 0x2D
            182 -> 0x7E
            183 -> 0xCC
            184 -> 0x31
            185 -> 0xF7
            186 -> 0x6F
            187 -> 0xB6
            188 -> 0x41
            189 -> 0xE1
            190 -> 0xFB
            191 -> 0xA6
            192 -> 0x06
            193 -> 0xD3
            194 -> 0x34
            195 -> 0x7B
            196 -> 0x32
            197 -> 0xC3
            198 -> 0x7D
            199 -> 0xCE
            200 -> 0x3A
            201 -> 0xF1
            202 -> 0xA3
            203 -> 0x47
            204 -> 0x63
            205 -> 0x68
            206 -> 0xD8
            207 -> 0xC7
            208 -> 0xD2
            209 -> 0x72
            210 -> 0x85
            211 -> 0x93
            212 -> 0x1B
            213 -> 0x6C
            214 -> 0xFA
            215 -> 0x05
            216 -> 0xC8
            217 -> 0x8A
            218 -> 0x55
            219 -> 0x29
            220 -> 0xAD
            221 -> 0x5E
            222 -> 0x39
            223 -> 0xB8
            224 -> 0xFE
            225 -> 0xA9
            226 -> 0x6A
            227 -> 0xE6
            228 -> 0xB5
            229 -> 0x88
            230 -> 0x45
            231 -> 0xD5
            232 -> 0x01
            233 -> 0xE4
            234 -> 0x75
            235 -> 0x66
            236 -> 0x3D
            237 -> 0x1F
            238 -> 0xA1
            239 -> 0x2A
            240 -> 0x11
            241 -> 0xC1
            242 -> 0x17
            243 -> 0xAE
            244 -> 0x59
            245 -> 0x00
            246 -> 0xB1
            247 -> 0xCA
            248 -> 0xFF
            249 -> 0xC6
            250 -> 0x10
            251 -> 0xAA
            252 -> 0x04
            253 -> 0xEC
            254 -> 0x43
            else -> 0x7F
        }
        // The even-position key is the low byte of keyBits xor mask and the odd-position key is
        // the next byte, each minus the shift and wrapped into 0..255. For example, a byte of 0x10
        // with a shift of 0x20 gives -16, which becomes 240.
        val key = keyBits xor mask
        var evenKey = (key and 0xFF) - shift
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((key and 0xFFFF) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }
        // Even positions use evenKey and odd positions use oddKey, starting with position 0, which
        // is also the char that chose the shift.
        var i2 = 0
        for (index in charArray.indices) {
            if ((i2 % 2) == 0) {
                charArray[index] = ((charArray[index].code xor evenKey).toChar())
                // After each char the key is rotated right by 3 within a byte and XORed with the
                // char just decoded, so each key depends on every earlier char of its parity; for
                // example, a key of 0x01 rotates to 0x20 before the XOR.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[index].code) and 0xFF
            } else {
                charArray[index] = ((charArray[index].code xor oddKey).toChar())
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[index].code) and 0xFF
            }
            i2++
        }
        // The cache stores the interned result, so later calls return it without decrypting.
        decryptedStrings[slot] = String(charArray).intern()
    }
    // The !! holds because the slot was filled either above or by an earlier call.
    return decryptedStrings[slot]!!
}
