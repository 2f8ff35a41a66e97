/*
 * Converts IntelliJ build events, their results, build descriptors and file navigation targets
 * into the rd protocol model classes, and keeps a small table of encoded strings that are decoded
 * on demand. BuildEvent.toProtocolModel checks the concrete event type and builds the matching
 * model. Object identities such as build, event and parent ids become numeric ids through the
 * project's ThreadSafeIdHolder service. Private converters handle descriptors, results, message
 * kinds and positions. The string table is filled by decodeBlob when the file is initialized;
 * decodeString later reads one entry, transforms it on first use and caches the result for
 * logIfNull's error message.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

// region: Interned string decryption
private val encodedStrings = arrayOfNulls<String?>(18).also { strings ->
    var i = 0

    // Decodes a blob of chunks; the first chunk's length is given, every further length is the char after a chunk
    fun decodeBlob(encodedStringsBlob: String, firstLength: Int, blobKey: Int) {
        // The caller gives the length of the first chunk. Each later length is read from the
        // character that follows the previous chunk. beginIndex starts at -1 so that the increment
        // at the top of the loop lands on 0 the first time.
        var encodedLength = firstLength
        var beginIndex = -1
        while (true) {
            // After the first pass this steps over the length character, so the substring holds
            // only chunk data.
            beginIndex += 1
            val characterArray = encodedStringsBlob.substring(beginIndex, beginIndex + encodedLength).toCharArray()
            var position = 0
            do {
                // The per-position key repeats every seven characters. It is XORed with blobKey,
                // so the same chunk gives different output under a different blobKey.
                val temp = when (position % 7) {
                    0 -> 58
                    1 -> 32
                    2 -> 57
                    3 -> 70
                    4 -> 3
                    5 -> 10
                    else -> 78
                }
                // Each character is replaced in place by XOR with the combined key. The result is
                // built from the transformed array, not from the blob.
                characterArray[position] = (characterArray[position].code xor (blobKey xor temp)).toChar()
                position++
            } while (position < characterArray.size)
            // The counter i is shared by both decodeBlob calls, so the second blob keeps filling
            // slots where the first stopped. The order of the two calls therefore fixes which slot
            // holds which string.
            strings[i++] = characterArray.concatToString().intern()
            beginIndex += encodedLength
            // Decoding stops once the read position reaches or passes the end of the blob. A blob
            // whose chunks end exactly at its last character yields no further length lookup.
            if (beginIndex >= encodedStringsBlob.length) {
                return
            }
            // The next chunk's length is the numeric code of this character, so a chunk can be at
            // most 0xFFFF characters long.
            encodedLength = encodedStringsBlob[beginIndex].code
        }
    }

    // The blob here is six characters and the first length is 6, so substring(0, 6) takes the
    // whole blob. beginIndex then becomes 6, which equals the length, and the call adds exactly
    // one entry.
    decodeBlob("a{b\u001dXQ", 6, 118)
    decodeBlob("OUL3v\u007f;OUL3v\u007f;OU\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O\u0001O6\u00c4\u000a\u0022\u00eaO\u00b6\u00bcU\u0081\u00d5\u008d\u001b\u009d\u009d\u0016D\u0002\u00b5\u00a27\u00df5\u00da\u008fw\u00c3s-\u0014\u00a2,\u00d6\u00b24\u00e3\u0082\u0083qI\u000b\u0005\u009f\u001b\u0009*\u00e86\u00d3\u00ec6O\u00bcF\u0099", 16, 88)
}

/**
 * Holds decoded strings by slot so that each slot is transformed once. A null slot means it has
 * not been requested yet.
 */
private val decodedCache = arrayOfNulls<String>(18)

/**
 * Returns the string for a slot by running a second, stateful transform over the stored text. seed
 * and key set the starting state, and the text's own first character selects a table byte.
 */
private fun decodeString(index: Int, seed: Int, key: Int): String {
    // The slot comes from index, key and a fixed constant, masked to 16 bits. It must land inside
    // the 18-slot arrays; any other value makes the array access throw.
    val stringHashCode = (index xor key xor 0x4235) and 0xFFFF
    if (decodedCache[stringHashCode] == null) {
        val characterArray = encodedStrings[stringHashCode]!!.toCharArray()
        // Only the low byte of the first stored character is used. It selects one of the byte
        // values in the table below.
        val firstCharacterObfuscated = characterArray[0].code and 0xFF

        // Maps each selector from 0 to 254 to a single byte. Any other selector, in practice 255,
        // falls to 0xA0.
        val magicConstant = when (firstCharacterObfuscated) {
            0 -> 0xFD
            1 -> 0xCB
            2 -> 0x36
            3 -> 0xC9
            4 -> 0xB3
            5 -> 0xA8
            6 -> '\''.code
            7 -> 'k'.code
            8 -> 'M'.code
            9 -> 0xC2
            10 -> '/'.code
            11 -> 0xEE
            12 -> 'K'.code
            13 -> 0xD8
            14 -> 'l'.code
            15 -> 'L'.code
            16 -> 0x85
            17 -> 0xCD
            18 -> 'r'.code
            19 -> 0xEC
            20 -> 'H'.code
            21 -> 0x17
            22 -> 0x31
            23 -> 0xE4
            24 -> 0xD1
            25 -> 0xAD
            26 -> 0xD6
            27 -> 'N'.code
            28 -> 0xF0
            29 -> 0x1F
            30 -> 0xFA
            31 -> '~'.code
            32 -> 'e'.code
            33 -> 'Q'.code
            34 -> 0x87
            35 -> 'c'.code
            36 -> 0x13
            37 -> '@'.code
            38 -> 'f'.code
            39 -> 0xEA
            40 -> 'X'.code
            41 -> '0'.code
            42 -> 0xA2
            43 -> '7'.code
            44 -> '\"'.code
            45 -> 0xE3
            46 -> 0x1B
            47 -> 0xF8
            48 -> 'u'.code
            49 -> 'n'.code
            50 -> 't'.code
            51 -> 0xC3
            52 -> 0x9E
            53 -> 0xFC
            54 -> 'S'.code
            55 -> 0xFF
            56 -> 0x8A
            57 -> 0xBA
            58 -> 0xA9
            59 -> 0xD9
            60 -> 0x12
            61 -> 'm'.code
            62 -> 0xBD
            63 -> 'R'.code
            64 -> 0x1A
            65 -> 'o'.code
            66 -> 's'.code
            67 -> 'g'.code
            68 -> 0x24
            69 -> 'd'.code
            70 -> 0x14
            71 -> '?'.code
            72 -> 0xE5
            73 -> 0x81
            74 -> 'W'.code
            75 -> 0x1D
            76 -> 0x92
            77 -> 0xDB
            78 -> 'D'.code
            79 -> 0xF4
            80 -> 0xCC
            81 -> 0xB5
            82 -> '<'.code
            83 -> 'I'.code
            84 -> 'T'.code
            85 -> 0x00
            86 -> 0x84
            87 -> 0xF7
            88 -> 0xD3
            89 -> 0x7A
            90 -> 0xA4
            91 -> 0x34
            92 -> 0xE1
            93 -> 0x09
            94 -> 0xC1
            95 -> 0x05
            96 -> 0x80
            97 -> 0x98
            98 -> 0x0E
            99 -> 'J'.code
            100 -> 0x89
            101 -> 0x86
            102 -> 0x9C
            103 -> 0x01
            104 -> 0xBE
            105 -> 0xBB
            106 -> 0x0A
            107 -> 0x03
            108 -> 0xEB
            109 -> 0xC4
            110 -> 0xC6
            111 -> 0x16
            112 -> 0xED
            113 -> 0x35
            114 -> 0x0C
            115 -> 0x04
            116 -> 0xDD
            117 -> 0xBC
            118 -> 'O'.code
            119 -> '>'.code
            120 -> 0xF9
            121 -> 0xCA
            122 -> ']'.code
            123 -> 0xD4
            124 -> 0x95
            125 -> 'Y'.code
            126 -> 0x1E
            127 -> 'v'.code
            128 -> 0x8F
            129 -> ')'.code
            130 -> 0x06
            131 -> 0xDE
            132 -> 'G'.code
            133 -> 'V'.code
            134 -> 0x02
            135 -> 0x19
            136 -> 'a'.code
            137 -> 0xAB
            138 -> '#'.code
            139 -> 0x1C
            140 -> '\u007F'.code
            141 -> 0x8D
            142 -> 0xD2
            143 -> 0xA5
            144 -> 0xA3
            145 -> ','.code
            146 -> 0xDF
            147 -> 0xBF
            148 -> 0x93
            149 -> 'Z'.code
            150 -> 0xA6
            151 -> '`'.code
            152 -> 0x0F
            153 -> '['.code
            154 -> 0x91
            155 -> 0x07
            156 -> 'U'.code
            157 -> 'b'.code
            158 -> 'j'.code
            159 -> 'y'.code
            160 -> 0xAA
            161 -> 0xAC
            162 -> 0x0D
            163 -> 0xC8
            164 -> 0xE6
            165 -> 0xCF
            166 -> 'A'.code
            167 -> 'C'.code
            168 -> 0xB4
            169 -> 'P'.code
            170 -> 'h'.code
            171 -> 0x9A
            172 -> 'B'.code
            173 -> 'p'.code
            174 -> 0x8C
            175 -> '-'.code
            176 -> '8'.code
            177 -> 0x88
            178 -> 0xE0
            179 -> 0x99
            180 -> '^'.code
            181 -> 0xDC
            182 -> 0xF2
            183 -> 0xB1
            184 -> 0xE8
            185 -> 0x10
            186 -> 0x94
            187 -> 0x97
            188 -> 0xEF
            189 -> 'q'.code
            190 -> 0xB8
            191 -> '\\'.code
            192 -> 0x9F
            193 -> 0xFB
            194 -> 0x0B
            195 -> 0x83
            196 -> 0xFE
            197 -> 0x8E
            198 -> '|'.code
            199 -> 0x9B
            200 -> 0x9D
            201 -> 0x15
            202 -> 0xA1
            203 -> '9'.code
            204 -> 0xE9
            205 -> 0x18
            206 -> 0xF5
            207 -> 0xCE
            208 -> 'x'.code
            209 -> ' '.code
            210 -> 0xB2
            211 -> 0xA7
            212 -> ';'.code
            213 -> 0xD0
            214 -> 0x82
            215 -> 0xF6
            216 -> 0xB0
            217 -> 0xB7
            218 -> 'E'.code
            219 -> 0xE7
            220 -> '_'.code
            221 -> 0xE2
            222 -> 0x90
            223 -> '+'.code
            224 -> 0x11
            225 -> 'F'.code
            226 -> '3'.code
            227 -> '('.code
            228 -> 'i'.code
            229 -> '*'.code
            230 -> '2'.code
            231 -> '.'.code
            232 -> '='.code
            233 -> ':'.code
            234 -> 0xF1
            235 -> 0xC7
            236 -> '&'.code
            237 -> 'w'.code
            238 -> '{'.code
            239 -> 0xB9
            240 -> 0xAF
            241 -> 0xD5
            242 -> 0x8B
            243 -> '}'.code
            244 -> 0xF3
            245 -> 0xC0
            246 -> 0xD7
            247 -> 0x96
            248 -> '%'.code
            249 -> 0x08
            250 -> 0xDA
            251 -> '!'.code
            252 -> 0xAE
            253 -> 0xC5
            254 -> 0xB6
            else -> 0xA0
        }

        // One 16-bit quantity from seed and key supplies both starting states, one from its low
        // byte and one from its high byte.
        val characterHashCode = seed xor key
        val lowerByteObfuscatedCharacter = characterHashCode and 0xFF

        // The table byte is subtracted and the result wrapped into 0..255. For example, a low byte
        // of 0x10 minus a table byte of 0x20 gives -16, which becomes 240.
        var currentChar = lowerByteObfuscatedCharacter - magicConstant

        if (currentChar < 0) {
            currentChar += 256
        }

        // Bits 8 to 15 seed the state used for odd positions.
        val upperByteObfuscatedCharacter = (characterHashCode and 0xFFFF) ushr 8

        // The same subtract-and-wrap rule applies here as for the even-position state.
        var currentChar2 = upperByteObfuscatedCharacter - magicConstant

        if (currentChar2 < 0) {
            currentChar2 += 256
        }

        // Even and odd positions each run their own state. After each character the state is
        // rotated right by 3 within 8 bits and XORed with the character just produced. Each output
        // therefore depends on all earlier characters at the same parity, and the text must be
        // processed in order from index 0.
        for (i in characterArray.indices) {

            if (i % 2 == 0) {
                characterArray[i] = (characterArray[i].code xor currentChar).toChar()
                currentChar = (((currentChar ushr 3) or (currentChar shl 5)) xor characterArray[i].code) and 0xFF
            } else {
                characterArray[i] = (characterArray[i].code xor currentChar2).toChar()
                currentChar2 = (((currentChar2 ushr 3) or (currentChar2 shl 5)) xor characterArray[i].code) and 0xFF
            }

        }

        // Interning makes repeated requests return the same String instance, and the cache means
        // later calls skip the loop.
        decodedCache[stringHashCode] = characterArray
            .concatToString()
            .intern()
    }

    // The slot is filled by this point, either by this call or by an earlier one, so the non-null
    // assertion holds.
    return decodedCache[stringHashCode]!!
}
// endregion

public fun BuildEvent.toProtocolModel(project: Project, buildId: Any, consoleTextControlId: TextControlId? = null): BuildEventModel =
  when (this) {
    is StartBuildEvent -> StartBuildEventModel(
      buildDescriptor.toProtocolModel(project),
      consoleTextControlId,
      project.getIdFrom(buildId),
      project.getIdFrom(id),
      parentId?.let { project.getIdFrom(it) },
      eventTime,
      message)
    is StartEvent -> StartEventModel(
      project.getIdFrom(buildId),
      project.getIdFrom(id),
      parentId?.let { project.getIdFrom(it) },
      eventTime,
      message)
    is FinishBuildEvent -> FinishBuildEventModel(
      result.toProtocolModel(),
      project.getIdFrom(buildId),
      project.getIdFrom(id),
      parentId?.let { project.getIdFrom(it) },
      eventTime,
      message)
    is FinishEvent -> FinishEventModel(
      result.toProtocolModel(),
      project.getIdFrom(buildId),
      project.getIdFrom(id),
      parentId?.let { project.getIdFrom(it) },
      eventTime,
      message)
    is MessageEvent -> MessageEventModel(
      kind.toProtocolModel(),
      group,
      getNavigatable(project)?.toProtocolModel(),
      result.details,
      project.getIdFrom(buildId),
      project.getIdFrom(id),
      project.getIdFrom(logIfNull(parentId, 0)),
      eventTime,
      message)
    is OutputBuildEvent -> OutputBuildEventModel(
      isStdOut,
      project.getIdFrom(buildId),
      project.getIdFrom(id),
      parentId?.let { project.getIdFrom(it) },
      eventTime,
      message)
    is ProgressBuildEvent -> ProgressBuildEventModel(
      total,
      progress,
      unit,
      project.getIdFrom(buildId),
      project.getIdFrom(id),
      parentId?.let { project.getIdFrom(it) },
      eventTime,
      message)
    else -> PlainBuildEventModel(
      project.getIdFrom(buildId),
      project.getIdFrom(id),
      parentId?.let { project.getIdFrom(it) },
      eventTime,
      message)
  }

/**
 * Converts any object used as an id, whether a build id, an event id or a parent id, into the Long
 * sent over the protocol. It uses the project-level ThreadSafeIdHolder service, so every converted
 * event in a project shares the same id mapping.
 */
private fun Project.getIdFrom(value: Any): Long = service<ThreadSafeIdHolder>().getId(value)

/**
 * Only a FileNavigatable with a file descriptor produces a position, made from the file path, line
 * and column. Any other navigatable, or one without a descriptor, gives null, and the message
 * model then carries no position.
 */
private fun Navigatable.toProtocolModel(): FilePositionModel? =
  when (this) {
    // The type test comes first so that fileDescriptor is read only after a smart cast to
    // FileNavigatable.
    !is FileNavigatable -> null
    else -> fileDescriptor?.let { FilePositionModel(it.file.path, it.line, it.column) }
  }

/**
 * Maps the five message kinds one to one. Because the when has no else branch over the enum, a new
 * kind in MessageEvent.Kind stops this from compiling until a mapping is added.
 */
private fun MessageEvent.Kind.toProtocolModel(): MessageEventKind =
  when (this) {
    MessageEvent.Kind.ERROR -> MessageEventKind.Error
    MessageEvent.Kind.WARNING -> MessageEventKind.Warning
    MessageEvent.Kind.INFO -> MessageEventKind.Info
    MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
    MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
  }

/**
 * Success, failure and skipped results map directly. Any other EventResult implementation is
 * reported as Other rather than rejected.
 */
private fun EventResult.toProtocolModel(): BuildResultKindModel =
  when (this) {
    is SuccessResult -> BuildResultKindModel.Success
    is FailureResult -> BuildResultKindModel.Failure
    is SkippedResult -> BuildResultKindModel.Skipped
    else -> BuildResultKindModel.Other
  }

/**
 * Only DefaultBuildDescriptor exposes the tool-window activation and auto-focus flags. For any
 * other descriptor those three model fields are sent as null, while id, title, working directory
 * and start time are filled for both.
 */
private fun BuildDescriptor.toProtocolModel(project: Project): BuildDescriptorModel =
  when (this) {
    is DefaultBuildDescriptor -> BuildDescriptorModel(
      project.getIdFrom(id),
      title,
      workingDir,
      startTime,
      isActivateToolWindowWhenAdded,
      isActivateToolWindowWhenFailed,
      isAutoFocusContent)
    else -> BuildDescriptorModel(
      project.getIdFrom(id),
      title,
      workingDir,
      startTime,
      null,
      null,
      null)
  }

// Returns the value, or logs an error and falls back to the default when it is null
private fun <T : Any> logIfNull(value: T?, default: T): T {
  // A present value is returned unchanged and nothing is logged.
  if (value != null) return value

  // MessageEvent conversion calls this for parentId, because its model needs a parent id. The
  // error is logged under the BuildHost logger category, with the message text taken from
  // decodeString.
  logger<BuildHost>().error(
    decodeString(-42466680 + (-29818).toChar().code, -42466680 + (-28290).toChar().code, 19400324860970L.toInt()),
  )

  // The fallback, for example 0 for a missing parent id, is still passed through getIdFrom by the
  // caller, so the event is sent with the id assigned to that value.
  return default
}
