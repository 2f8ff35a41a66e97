/*
 * Chooses how a backend tool window, given by its id, is extracted for a client session, using a
 * small table of ids and registry keys. The init block unpacks two character blocks into a 22-slot
 * table, and decrypt turns a slot into a string on first request and caches it.
 * getBackendToolWindowMode picks a mode in a fixed order: a registry override from getForcedMode,
 * then the extension-point extractors, then the tool window factory type, and last getDefaultMode,
 * whose id comparisons all go through decrypt.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

internal object BackendToolWindowModeProvider {
  // Per-entry key offsets used when decoding the string table
  private val substitutionTable = intArrayOf(
    212, 47, 245, 75, 205, 19, 138, 94, 105, 74,
    225, 217, 104, 177, 129, 223, 46, 164, 150, 130,
    229, 149, 111, 214, 246, 116, 108, 158, 117, 249,
    185, 92, 2, 123, 96, 224, 48, 230, 233, 219,
    173, 17, 113, 124, 13, 167, 114, 5, 84, 147,
    248, 151, 134, 38, 62, 115, 9, 241, 231, 89,
    160, 93, 155, 45, 178, 221, 169, 181, 109, 51,
    44, 68, 43, 23, 255, 77, 33, 35, 163, 170,
    88, 201, 49, 172, 30, 34, 159, 86, 110, 204,
    11, 97, 209, 82, 192, 153, 127, 27, 131, 145,
    218, 211, 208, 146, 222, 143, 31, 63, 175, 121,
    168, 166, 76, 53, 78, 72, 239, 254, 90, 194,
    203, 16, 135, 58, 81, 64, 141, 184, 196, 235,
    152, 125, 188, 18, 120, 174, 215, 189, 15, 100,
    103, 198, 140, 133, 73, 85, 156, 56, 165, 41,
    28, 242, 55, 10, 250, 112, 182, 190, 154, 87,
    179, 119, 29, 238, 240, 57, 4, 216, 226, 197,
    162, 252, 8, 91, 193, 61, 69, 142, 139, 176,
    79, 14, 71, 66, 122, 107, 65, 161, 12, 220,
    132, 59, 80, 186, 191, 0, 22, 24, 137, 227,
    148, 83, 180, 37, 136, 128, 183, 7, 40, 106,
    210, 200, 6, 54, 50, 187, 95, 228, 213, 251,
    234, 195, 42, 118, 199, 126, 157, 202, 67, 247,
    244, 101, 39, 60, 232, 237, 21, 32, 52, 207,
    70, 236, 102, 36, 25, 99, 98, 253, 20, 144,
    171, 243, 26, 206, 3, 1
  )

  /**
   * Raw table entries, one per chunk unpacked in init; decrypt reads slots here but never writes
   * them.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Same 22 slots as encryptedStrings; a slot stays null until decrypt first resolves it.
   */
  private val decryptedStrings: Array<String?>

  init {
    // The string table is stored as length-prefixed chunks in two blocks
    val chunkKeys = intArrayOf(92, 29, 24, 40, 67, 16, 7)
    // Fixed at 22 slots, so the two blocks together may hold at most 22 chunks before
    // strings[count++] throws.
    val strings = arrayOfNulls<String>(22)
    var count = 0
    var data = "<}xH#pg\u0004\u00a9\u00c9\u00a2v\u0004ne *\u0009\u001f\u007f\u00f1iu\u00bb\u0097\u00eb\u00a4\u000dT5\u00c8\u0097SHm\u0009T\u001d\u00a8\u00fe\u00d7\u000f\u0009~\u00b8\u001a\u00e6\u00c0}\u0000V<\u00e0\u00d5<\u00a4m\u0009\u00a1\u00e9\u00cb\u0084`\u00e21\u00ad\u009d\u0007/\u00dd\u00a7\u0082\u00b7\u00e5\u00c0 \u00ac\u0094\u00adp~@\u001dx]4]3\u000c\u000a\u007f\u00e5\u00b9_\u0011\u00c7\u009a\u00a5\u00baF\u000f\u00bblh\u0019\u00de5\u0097\u0003\u00b4>\u0097\u0016\u0090;*\u0085\u008e\u00fe\u0003\u00af\u009e\u00cc\u0022o@\u00b5+\u00beD_h\u00a7\u00e6\u00c6\u0005O\u00ac0F\u00eb\u0003Ge\u00e9\u0019\u001aQ{\u00c8\u00a4WF\u009a6\u007f7\u00a5\u00bf\u0082~\u00c1&\u0005\u0095\u009f\u00bb\u00fbX[*\u0007\u00e2\u0014\u001e\u00bb\u0080\u00c2&\u0009\u00be9\u00eb\u00c7\u0086\u00a6!\u00e6\u0083"
    var dataLength = data.length
    // Only the first chunk of a block has no length prefix, so its length is set here; each later
    // chunk's length is the character just before it.
    var chunkLength = '\u0007'.code
    // Starts at -1 because the loop increments first: position becomes 0, substring(0, 7) is read,
    // position moves to 7, data[7] gives the next length, and the next pass reads from 8.
    var position = -1
    var xorBase = 77
    var secondBlock = false
    while (true) {
      position++
      val chars = data.substring(position, position + chunkLength).toCharArray()
      for (j in chars.indices) {
        // Each character is XORed with the block's base combined with a key picked by its position
        // in the chunk, cycling through the seven chunkKeys.
        chars[j] = (chars[j].code xor (xorBase xor chunkKeys[j % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      position += chunkLength
      if (position < dataLength) {
        chunkLength = data[position].code
        continue
      }
      // Ending the first block switches to the second, with a first-chunk length of 49 and base
      // 38; ending the second block stops the loop.
      if (secondBlock) break
      secondBlock = true
      data = "W\u0016\u0013#H\u001b\u000cW\u0016\u0013#H\u001b\u000cW\u0016\u0013#H\u001b\u000cW\u0016\u0013#H\u001b\u000cW\u0016\u0013#H\u001b\u000cW\u0016\u0013#H\u001b\u000cW\u0016\u0013#H\u001b\u000c\u000d\u00b1\u00e1r\u000b\u0002\u00ddA\u00bd\u00d7\u008d\u00de\u00ea\u001f\u0019uD\u0090l\u00df\u00c5/\u00ce\u001d\u00e0N+\u00d0\u001d.K\u0094\u00cc\u00af\u00c2\u008c`*\u009a\u00b7\u0001W\u001eqe \u0095\u00ab\u00db\u0095l\u00bc\u00f0\u0008\u00e5h\u00d6-AA\u00af\u007f\u008a\u0095\u00cdaW\u00b4\u00ff\u0010\u00f0,1!\u00b2XE\u008d\u00a5\u00e8\u0095q32\u00a4\u00f5o\u00c5\u00089\u0097\u00d2\u00d48\u00f9N\u00a8O\u005c\u0087\u00e3\u008cw\u00ff\u001d\u00041"
      dataLength = data.length
      chunkLength = '1'.code
      position = -1
      xorBase = 38
    }
    encryptedStrings = strings
    decryptedStrings = arrayOfNulls(22)
  }

  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    if (id == null) return ToolWindowExtractorMode.DISABLE

    val forcedMode = getForcedMode(id)

    var backendMode: ToolWindowExtractorMode? = null
    var appExtractor: ToolWindowExtractorEP? = null
    // A registry override skips both extractor lookups, and the app-wide extension point is
    // searched only when findViewModelExtractor finds nothing.
    if (forcedMode == null) {
      val extractor = findViewModelExtractor(id, session)
      if (extractor != null) {
        backendMode = extractor.mode
      }
      else {
        // Checking for older app-wide only extractors
        appExtractor = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
      }
    }

    // The first non-null source wins; the factory type or getDefaultMode decides only when all
    // three are null.
    val mode =
      forcedMode
      ?: backendMode
      ?: appExtractor?.mode
      ?: when {
        findToolWindowFactory(id) is ViewModelToolWindowFactory -> ToolWindowExtractorMode.PER_CLIENT
        else -> getDefaultMode(id, session)
      }

    // Only controller sessions turn a mode that isUnsupported reports into DISABLE; other sessions
    // get the mode unchanged.
    if (session.isController) {
      if (mode.isUnsupported()) {
        return ToolWindowExtractorMode.DISABLE
      }
    }

    return mode
  }

  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    // toInt keeps the low 32 bits of the long, and that value keys every decrypt call in this
    // method.
    val key = 79196919424024L.toInt()
    when (id) {
      decrypt(-2017429440 - 13704, 2017429440 + 1696, key) -> return ToolWindowExtractorMode.MIRROR

      decrypt(-2017429440 - 13701, 2017429440 + 20283, key) -> return ToolWindowExtractorMode.MIRROR

      decrypt(-2017429440 - 13702, -2017429440 - 21099, key) -> return ToolWindowExtractorMode.MIRROR

      decrypt(-2017429440 - 13699, 2017429440 + 9872, key) -> return ToolWindowExtractorMode.MIRROR

      decrypt(-2017429440 - 13700, 2017429440 + 7580, key) -> return ToolWindowExtractorMode.FALLBACK

      decrypt(-2017429440 - 13697, 2017429440 + 26722, key) -> return ToolWindowExtractorMode.DISABLE
    }

    val appSession: ClientAppSession = session.appSession
    // For controller app sessions, any id that has not returned yet ends at PROJECTOR_STEALING,
    // including the branches whose condition fails: the registry flag set, or useLuxDebugger
    // returning true.
    if (appSession.isController) {
      when (id) {
        decrypt(-2017429440 - 13698, -2017429440 - -1489, key) ->
          return if (Registry.`is`(decrypt(-2017429440 - 13711, 2017429440 + 4339, key)))
            ToolWindowExtractorMode.PROJECTOR_INSTANCING
          else
            ToolWindowExtractorMode.PER_CLIENT

        decrypt(-2017429440 - 13712, 2017429440 + 10344, key) ->
          if (!Registry.`is`(decrypt(-2017429440 - 13709, -2017429440 - 22906, key))) return ToolWindowExtractorMode.MIRROR

        decrypt(-2017429440 - 13710, 2017429440 + 13826, key) ->
          if (!BackendDebuggerHost.useLuxDebugger(appSession)) return ToolWindowExtractorMode.FALLBACK
      }
      return ToolWindowExtractorMode.PROJECTOR_STEALING
    }

    // Non-controller sessions only: an unmatched id, or the first id when its registry flag is
    // off, falls through to UNSUPPORTED.
    when (id) {
      decrypt(-2017429440 - 13707, -2017429440 - 15493, key) ->
        if (Registry.`is`(decrypt(-2017429440 - 13708, 2017429440 + 21130, key))) return ToolWindowExtractorMode.MIRROR

      decrypt(-2017429440 - 13705, 2017429440 + 14111, key) -> return ToolWindowExtractorMode.MIRROR

      decrypt(-2017429440 - 13706, 2017429440 + 13921, key) -> return ToolWindowExtractorMode.PER_CLIENT
    }

    return ToolWindowExtractorMode.UNSUPPORTED
  }

  fun isSafeToolWindow(id: String): Boolean {
    val key = 71003966850034L.toInt()
    return when (id) {
      // Only these two decoded ids return true; every other id returns false.
      decrypt(432531000 - 32988, -432531000 + 32771, key) -> true
      decrypt(432531000 - 33014, 432531000 - 55302, key) -> true
      else -> false
    }
  }

  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val key = 67947894264714L.toInt()
    val value = Registry.stringValue(decrypt(-1511630310 - -6943, -1511630310 - 12356, key))
    // An empty registry value means there are no overrides.
    if (value.isEmpty()) return null

    // 'id1=MODE1;id2=MODE2;...'
    for (item in value.split(';')) {
      // limit = 2 splits at the first '=' only, and an item with no '=' is skipped; with
      // 'A=MIRROR; B = FALLBACK' and id 'B', ' B ' and ' FALLBACK' trim to a match and FALLBACK is
      // returned.
      val parts = item.split('=', limit = 2)
      if (parts.size != 2) continue
      val itemId = parts[0].trim()
      val itemModeText = parts[1].trim()
      // The first entry with a matching id decides, and later duplicates are never read.
      if (id == itemId) {
        try {
          return ToolWindowExtractorMode.valueOf(itemModeText) // Can raise IllegalArgumentException
        }
        catch (e: IllegalArgumentException) {
          Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
          return null
        }
      }
    }

    return null
  }

  fun getSupportedToolWindowsList(): String {
    val key = 9073332397907L.toInt()
    // CLion and AppCode get a different bundle message key from all other IDEs.
    return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode())
      SplitBackendBundle.message(decrypt(1933413570 + 62756, -1933544640 + 44242, key))
    else
      SplitBackendBundle.message(decrypt(1933413570 + 62757, 1933413570 + 64170, key))
  }

  // Decodes an entry of the string table once and caches it
  private fun decrypt(index: Int, seed: Int, key: Int): String {
    // The slot comes only from the low 16 bits of index XOR key XOR the constant, so each index
    // must be paired with its method's key.
    val slot = (index xor key xor 0xffffa6a1.toInt()) and 0xffff
    // A cached slot is returned without using seed, so the first decode of a slot fixes its value.
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first raw character, masked to its low byte, picks an offset that is subtracted from
      // both starting keys.
      val offset = substitutionTable[chars[0].code and 0xff]
      val mixedSeed = seed xor key
      // Keys wrap into 0..255: a mixed-seed low byte of 10 with an offset of 200 gives -190, which
      // becomes 66.
      var evenKey = (mixedSeed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key comes from bits 8 to 15 of the mixed seed, so even and odd characters start
      // from different keys.
      var oddKey = ((mixedSeed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte and XORed with the decoded character, so
          // each character depends on the earlier ones of the same parity and decoding must run
          // front to back.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }
}
