/*
 * Restricts which mod commands a guest client of a remote session may run, and passes everything
 * else unchanged to the inherited executor. Both entry points first decide whether the caller is a
 * guest. They then check the command tree against an allow list for that mode, and on failure run
 * a single error command instead. Interactive mode also gates chooser and conflict dialogs behind
 * a registry flag. Literal strings are unpacked once when the companion is initialized, and each
 * one is decoded and cached on first use.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModChooseMember
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

class RemoteModCommandExecutor : ModCommandExecutorImpl() {
  
  /**
   * A getter, so the registry flag is read on every check and a change to it takes effect without
   * recreating the executor.
   */
  private val canShowDialog
    get() = Registry.`is`(decode(142735230 - 25321, 142735230 - 13721, 63428219735571L.toInt()))
  
  /**
   * Replaces a rejected command wholesale, so a composite with one forbidden part runs none of its
   * parts.
   */
  private val commandIsNotAvailable = ModCommand.error(SplitBackendBundle.message(decode(1463920830 - 58736, 1463789760 + 62646, 109527424883146L.toInt())))
  
  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    // When an editor is given, the client is resolved from that editor's owner rather than from
    // the calling thread.
    if (isGuest(editor) && !isAvailableForInteractive(command)) {
      super.executeInteractively(context, commandIsNotAvailable, editor)
    }
    else {
      super.executeInteractively(context, command, editor)
    }
  }
  
  private fun isAvailableForInteractive(command: ModCommand): Boolean {
    // The when has no else branch, so ModCommand must be sealed and a new command type will not
    // compile here until it is classified. A composite passes only if every child passes, checked
    // recursively. An empty composite passes because all() on an empty list is true.
    return when (command) {
      is ModCopyToClipboard,
      is ModOpenUrl,
      is ModStartTemplate,
      is ModCreateFile,
      is ModDeleteFile,
      is ModUpdateFileText,
      is ModUpdateReferences,
      is ModNavigate,
      is ModHighlight,
      is ModDisplayMessage,
      is ModStartRename,
      is ModChooseAction,
      is ModNothing -> true
      is ModChooseMember,
      is ModShowConflicts -> canShowDialog
      is ModCompositeCommand -> command.commands().all { isAvailableForInteractive(it) }
      is ModUpdateSystemOptions -> false
    }
  }
  
  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    // With no editor, the guest check falls back to the current client id.
    if (!isGuest()) {
      return super.executeInBatch(context, command)
    }
    
    return if (!isAvailableForBatch(command)) super.executeInBatch(context, commandIsNotAvailable)
    else super.executeInBatch(context, command)
  }
  
  /**
   * Unlike the interactive check, choosers and conflict reports pass without the registry flag.
   * System option updates are still refused.
   */
  private fun isAvailableForBatch(command: ModCommand): Boolean {
    return when (command) {
      is ModCopyToClipboard,
      is ModOpenUrl,
      is ModStartTemplate,
      is ModCreateFile,
      is ModDeleteFile,
      is ModUpdateFileText,
      is ModUpdateReferences,
      is ModNavigate,
      is ModHighlight,
      is ModDisplayMessage,
      is ModStartRename,
      is ModNothing,
      is ModChooseAction,
      is ModChooseMember,
      is ModShowConflicts -> true
      is ModUpdateSystemOptions -> false
      is ModCompositeCommand -> command.commands().all { isAvailableForBatch(it) }
    }
  }
  
  /**
   * If the resolved client has no app session, it counts as not a guest and its commands run
   * unrestricted.
   */
  private fun isGuest(editor: Editor? = null): Boolean {
    val clientId: ClientId? = editor?.let { ClientEditorManager.getClientId(it) }
    val appSession = ClientSessionsManager.getAppSession(clientId ?: ClientId.current) ?: return false
    
    return appSession.isGuest
  }
  
  companion object {
    // Per-position mask applied to the packed chunks
    private val CHUNK_MASK = intArrayOf(57, 57, 8, 3, 59, 23, 117)
    
    // Offset table selected by the first character of an encoded string
    private val KEY_TABLE = intArrayOf(
      230, 197, 55, 102, 153, 113, 45, 245, 131, 56, 121, 254, 130, 11, 136, 34,
      40, 198, 65, 61, 122, 7, 72, 26, 163, 187, 125, 38, 177, 142, 105, 98,
      58, 127, 68, 116, 69, 200, 219, 141, 223, 80, 120, 32, 91, 185, 189, 71,
      15, 175, 253, 30, 115, 167, 191, 161, 63, 27, 90, 24, 5, 110, 146, 207,
      154, 234, 156, 250, 249, 165, 8, 123, 1, 168, 23, 152, 208, 97, 192, 206,
      183, 143, 151, 162, 147, 214, 86, 19, 218, 35, 96, 17, 225, 37, 83, 239,
      128, 237, 205, 124, 64, 109, 119, 16, 203, 236, 50, 129, 213, 182, 77, 135,
      176, 84, 89, 247, 252, 0, 51, 134, 159, 48, 242, 47, 186, 166, 70, 4,
      222, 199, 104, 62, 94, 240, 210, 157, 211, 87, 85, 164, 145, 118, 79, 246,
      14, 66, 67, 41, 99, 144, 42, 59, 31, 217, 169, 82, 235, 13, 251, 2,
      255, 226, 181, 201, 114, 111, 170, 33, 241, 52, 138, 195, 29, 106, 100, 6,
      229, 28, 173, 216, 107, 232, 221, 212, 180, 92, 101, 139, 12, 172, 103, 44,
      21, 53, 184, 95, 3, 25, 194, 49, 148, 160, 174, 43, 178, 140, 75, 20,
      150, 117, 228, 81, 22, 171, 18, 179, 132, 74, 233, 224, 39, 36, 196, 158,
      244, 193, 231, 78, 215, 209, 248, 73, 126, 238, 10, 190, 149, 60, 88, 57,
      188, 54, 46, 220, 133, 108, 155, 93, 204, 112, 243, 137, 227, 202, 9, 76
    )
    
    /**
     * Both arrays use the same slot index. unpack fills the first array in order, and decode fills
     * the second lazily.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(11)
    private val decodedStrings: Array<String?> = arrayOfNulls(11)
    
    init {
      // The second call starts at the slot returned by the first. The chunks from both blobs
      // together must fit the 11 slots.
      val next = unpack("\u00bd\u0022\u0093\u009c\u00a6YH\u000e@\u0010\u0097\u00e5\u00bd\u001b\u0097\u0000\u00ae\u00f39\u00d1\u00f4\u009e,\u0087\u00b0\u0015\u0001D%\u00ce#\u00f3\u0086?j+hI\u00ff5p*\u00e8\u00ed]GKf\u00ec9/t\u0012y\u000a \u008ft\u0099\u0087\u00ca\u00b1\u00fa\u00e89-", 26, 80, 0)
      unpack("VVglTx\u001aVVglTx\u001aVVglT", 19, 66, next)
    }
    
    // Splits a blob of length-prefixed chunks into encodedStrings starting at the given slot; returns the next free slot
    private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
      var slot = start
      var pos = 0
      var length = firstLength
      while (true) {
        // Each char is unmasked with key xor CHUNK_MASK[j % 7], and the mask position restarts at
        // zero for every chunk.
        val chars = data.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor CHUNK_MASK[j % 7])).toChar()
        }
        encodedStrings[slot++] = String(chars).intern()
        pos += length
        if (pos >= data.length) {
          return slot
        }
        // After the first chunk, the char that follows each chunk gives the next chunk's length.
        // The loop ends when the position reaches the end of data.
        length = data[pos].code
        pos++
      }
    }
    
    // Decodes and caches the string whose slot is derived from id and key
    private fun decode(id: Int, seed: Int, key: Int): String {
      // id and key must combine to a slot below 11. Later calls that land on the same slot return
      // the cached string.
      val slot = (id xor key xor 0x1a84) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The offset comes from the first char while it is still encoded, because the loop
      // overwrites it afterwards.
      val offset = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // The low byte of seed xor key seeds the even positions and the next byte seeds the odd
      // ones. Subtracting the offset wraps into 0..255: for example, byte 16 with offset 200 gives
      // -184, which becomes 72.
      var even = (mixed and 0xff) - offset
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - offset
      if (odd < 0) {
        odd += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // Each stream's key is rotated right three bits within a byte and mixed with the char
          // just decoded. As a result, each output char depends on all earlier chars of the same
          // parity.
          even = ((even ushr 3) or (even shl 5) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = ((odd ushr 3) or (odd shl 5) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }
}
