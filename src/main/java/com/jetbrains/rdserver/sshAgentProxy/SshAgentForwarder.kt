package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException

import kotlin.concurrent.thread

import kotlinx.coroutines.CompletableDeferred

import org.jetbrains.annotations.TestOnly

/**
 * This class allows to forward connections between SSH client and remote SSH agent, served by IDE.
 *
 * This class uses [SshAgentIpcFactory] that allows to create IPC that is suitable for current OS, without
 * needing attention from the programmer.
 */
class SshAgentForwarder(
  val lifetime: Lifetime,
  private val sshRemoteAgentProxy: SshAgentConnection,
  private val ipcKeyToReuse: String?,
) {

  init {
    lifetime.onTermination {
      runCatching {  close() }.getOrLogException(logger)
    }
  }

  private val forwardingThread = thread(
    name = decodeString(-1896837171, 1896827388, 1896839413),
    start = false,
    isDaemon = true,
  ) {
    try {
      startForwarding()
    } catch (e: Throwable) {
      logger.error(decodeString(-2097890498, 2097904575, 2097892379), e)
    }
  }

  val ipcKey: String by lazy {
    ipcKeyToReuse?.takeIf { !ipcFactory.exists(it) } ?: ipcFactory.generateKey()
  }

  private val agentIpc by lazy {
    ipcFactory.create(ipcKey)
  }

  private val agentStarted = CompletableDeferred<Unit>()

  @TestOnly
  fun getSshAgentIpc() = agentIpc

  private fun startForwarding() {
    try {
      try {
        agentIpc.open()
        agentStarted.complete(Unit)

        logger.info(decodeString(1119695617, -1119697029, -1119697864))

        while (lifetime.isAlive) {
          if (!agentIpc.isOpen) break
          try {
            agentIpc.accept().use {
              logger.info(decodeString(1119695622, -1119706974, -1119697864))
              try {
                processAcceptedIPC(it)
              } catch (e: ClosedChannelException) {
                throw e
              } catch (e: Throwable) {
                logger.error(decodeString(1119695623, 1119703048, -1119697864), e)
              }
            }
          } catch (e: ClosedChannelException) {
            logger.info(decodeString(1119695620, 1119693219, -1119697864) + agentIpc.key +
                        decodeString(1119695621, -1119686080, -1119697864) + e.message)
            break
          }
        }
      } catch (e: IOException) {
        logger.error(decodeString(1119695625, -1119690773, -1119697864), e)

      } catch (e: Throwable) {
        logger.error(decodeString(1119695629, -1119702625, -1119697864), e)
      }
    } finally {
      try {
        agentIpc.close()
      } catch (e: IOException) {
        logger.error(decodeString(1119695630, -1119713144, -1119697864), e)
      }
      logger.trace(decodeString(1119695631, -1119690389, -1119697864) + agentIpc.key)
      try {
        agentIpc.cleanup()
      } catch (e: Throwable) {
        logger.warn(decodeString(1119695628, 1119713433, -1119697864) + e.message)
      }
    }
  }

  private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
    DataInputStream(streams.inputStream).use { inputStream ->
      DataOutputStream(streams.outputStream).use { outputStream ->
        try {
          while (true) {
            val messageSize = inputStream.readInt()
            logger.trace { decodeString(169846912, 169866922, -169844822) + messageSize }
            val messageBytes = inputStream.readNBytes(messageSize)
            DataInputStream(messageBytes.inputStream()).use { messageStream ->
              processIncomingMessage(messageStream, outputStream)
            }
          }
        } catch(e: EOFException){
          logger.info(decodeString(169846913, -169864645, -169844822))
        } catch (e: ClosedChannelException) {
          logger.info(decodeString(169846914, 169860339, -169844822))
          throw e
        } catch(e: Throwable) {
          logger.error(decodeString(169846915, -169864803, -169844822), e)
        }
      }
    }
  }

  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: java.io.DataOutputStream) {
    val messageType = incomingMessageStream.readByte()
    val byteArrayOutputStream = ByteArrayOutputStream()
    val outputStream = DataOutputStream(byteArrayOutputStream)
    when (messageType) {
      SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        logger.trace { decodeString(132873725, -132861105, -132871471) }

        val identities = try {
          sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
        } catch (e: Throwable) {
          logger.warn(decodeString(132873724, 132868344, -132871471), e)
          listOf()
        }

        logger.trace { decodeString(132873715, -132846911, -132871471) }

        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
        outputStream.writeInt(identities.size)

        for ((publicKeyBytes, privateKeyBytes) in identities) {
          outputStream.writeInt(publicKeyBytes.size)
          outputStream.write(publicKeyBytes)
          outputStream.writeInt(privateKeyBytes.size)
          outputStream.write(privateKeyBytes)
        }
      }

      SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
        logger.trace { decodeString(132873714, 132844698, -132871471) }

        val keyBlobLength = incomingMessageStream.readInt()
        val keyBlob = incomingMessageStream.readNBytes(keyBlobLength)
        val dataLength = incomingMessageStream.readInt()
        val data = incomingMessageStream.readNBytes(dataLength)
        val flags = incomingMessageStream.readInt().toUInt()

        val result = sshRemoteAgentProxy.sign(SignRequestArg(
          keyBlob,
          data,
          flags,
          agentIpc.requesterProcessInfo,
          null
        ))

        logger.trace { decodeString(132873713, 132855880, -132871471) }

        when (result) {
          is SuccessSignRequestResult -> {
            logger.trace { decodeString(132873712, -132871195, -132871471) }
            outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
            outputStream.writeInt(result.signature.size)
            outputStream.write(result.signature)
          }

          is FailureSignRequestResult -> {
            logger.trace { decodeString(132873719, 132867594, -132871471) }
            outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
          }
        }
      }

      SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
        logger.trace { decodeString(132873727, -132841637, -132871471) }
        val extensionName = incomingMessageStream.readUTF()
        logger.trace { decodeString(132873726, 132849289, -132871471) + extensionName }
        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
      }

      else -> {
        logger.trace { decodeString(132873718, 132862452, -132871471) + messageType }
      }
    }
    val messageBytes = byteArrayOutputStream.toByteArray()

    dataOutputStream.writeInt(messageBytes.size)
    dataOutputStream.write(messageBytes)
  }

  suspend fun start() {
    require(!forwardingThread.isAlive) { decodeString(663338881, -663332967, -663336795) }

    forwardingThread.start()
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    forwardingThread.join(timeoutMs)
  }

  val isAlive: Boolean get() = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    agentIpc.close()
  }

  companion object {
    // Per-position xor keys applied while unpacking the string table
    private val BLOB_KEYS = intArrayOf(117, 24, 64, 50, 78, 75, 18)

    // Key offset chosen by the first character of an encrypted string
    private val CHAR_SHIFTS = intArrayOf(
      33, 7, 175, 72, 239, 12, 203, 89, 229, 51,
      58, 45, 107, 169, 50, 157, 247, 187, 161, 98,
      205, 63, 81, 83, 204, 168, 93, 18, 47, 95,
      192, 244, 75, 162, 255, 122, 246, 138, 129, 199,
      227, 124, 35, 9, 234, 131, 84, 153, 240, 154,
      176, 68, 226, 250, 224, 19, 184, 94, 49, 99,
      183, 219, 145, 28, 57, 253, 164, 189, 44, 36,
      139, 64, 100, 147, 143, 130, 66, 235, 174, 113,
      252, 20, 213, 225, 106, 158, 198, 70, 32, 55,
      73, 132, 160, 30, 54, 133, 90, 166, 86, 191,
      148, 102, 155, 59, 137, 14, 216, 233, 39, 208,
      159, 178, 249, 201, 190, 134, 69, 254, 109, 218,
      74, 177, 60, 127, 136, 16, 67, 25, 210, 217,
      195, 146, 23, 43, 120, 62, 38, 245, 10, 142,
      125, 179, 186, 41, 13, 238, 144, 196, 3, 230,
      105, 171, 31, 180, 103, 27, 185, 116, 209, 220,
      115, 172, 149, 200, 112, 82, 194, 150, 46, 232,
      37, 40, 141, 242, 91, 119, 214, 6, 126, 151,
      29, 114, 52, 182, 117, 48, 140, 77, 22, 197,
      188, 156, 85, 248, 223, 231, 26, 101, 11, 110,
      88, 128, 1, 61, 71, 53, 21, 222, 97, 96,
      237, 193, 65, 211, 92, 163, 0, 173, 76, 4,
      34, 24, 56, 15, 215, 118, 202, 167, 207, 87,
      236, 2, 17, 123, 221, 111, 108, 228, 181, 241,
      152, 104, 251, 80, 165, 121, 8, 42, 212, 5,
      78, 170, 79, 206, 135, 243,
    )

    private val encryptedStrings: Array<String?> = unpackStrings()

    // Cache of strings already decrypted by decodeString
    private val decodedStrings = arrayOfNulls<String>(34)

    private val logger: Logger = Logger.getInstance(SshAgentForwarder::class.java)

    val ipcFactory: SshAgentIpcFactory = when {
      SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
      SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
      else -> error(decodeString(-457451301, 457456590, 457453504))
    }

    // Fills the table from two packed blobs of length-prefixed chunks
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(34)
      val count = unpackBlob("", 8, 94, strings, 0)
      unpackBlob("", 16, 19, strings, count)
      return strings
    }

    private fun unpackBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor BLOB_KEYS[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) return count
        // the character after a chunk holds the length of the next one
        length = blob[position].code
        position++
      }
    }

    private fun decodeString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0xfffff73a.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = CHAR_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // even and odd positions each use their own rolling key
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
