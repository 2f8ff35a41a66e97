/*
 * Runs a local SSH agent endpoint on a daemon thread, using a Unix domain socket or a Windows
 * named pipe chosen by the companion's factory, and relays requests from connecting clients to a
 * remote agent through sshRemoteAgentProxy. Each request and reply is a 4-byte length followed by
 * that many bytes. start launches the thread and suspends on agentStarted until the IPC has opened
 * or failed to open. close, or the end of the lifetime, closes the IPC; the accept loop stops on a
 * closed IPC or a ClosedChannelException. Log texts come from a string table in the companion that
 * is unpacked at class load and decoded on demand into a per-slot cache.
 */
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

  /**
   * This registers before the thread, key or IPC exist; the handler calls close(), which closes
   * the IPC the accept loop uses.
   */
  init {
    lifetime.onTermination {
      // Any failure from close() is logged, not thrown into the lifetime's termination.
      runCatching {  close() }.getOrLogException(logger)
    }
  }

  /**
   * The thread is created unstarted so that start() controls when forwarding begins, and as a
   * daemon so it does not keep the JVM alive; anything escaping startForwarding is logged and ends
   * the thread.
   */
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

  /**
   * The given key is reused only if the factory reports nothing exists under it; a null or taken
   * key falls back to generateKey(). Example: ipcKeyToReuse "a" while "a" exists yields a newly
   * generated key.
   */
  val ipcKey: String by lazy {
    ipcKeyToReuse?.takeIf { !ipcFactory.exists(it) } ?: ipcFactory.generateKey()
  }

  /**
   * The IPC is created on first access, from startForwarding, close() or the test getter; calling
   * close() before start() therefore creates it just to close it.
   */
  private val agentIpc by lazy {
    ipcFactory.create(ipcKey)
  }

  /**
   * This completes normally once open() succeeds, or exceptionally if opening fails; a later
   * completeExceptionally after a normal completion has no effect, so errors in the loop reach
   * only the log.
   */
  private val agentStarted = CompletableDeferred<Unit>()

  /**
   * Exposes the lazily created IPC; reading it creates the IPC if nothing has yet.
   */
  @TestOnly
  fun getSshAgentIpc() = agentIpc

  /**
   * This opens the IPC, signals agentStarted, then serves clients one after another on this thread
   * until the lifetime ends or the IPC closes. The finally block always closes and then cleans up
   * the IPC, whichever way the loop ended.
   */
  private fun startForwarding() {
    try {
      try {
        agentIpc.open()
        agentStarted.complete(Unit)

        logger.info(decodeString(1119695617, -1119697029, -1119697864))

        while (lifetime.isAlive) {
          // This check ends the loop after close() without waiting for another accept.
          if (!agentIpc.isOpen) break
          try {
            // use closes each client's streams when processing returns, so the next accept serves
            // a fresh client.
            agentIpc.accept().use {
              logger.info(decodeString(1119695622, -1119706974, -1119697864))
              try {
                processAcceptedIPC(it)
              } catch (e: ClosedChannelException) {
                // ClosedChannelException is rethrown so the outer handler breaks the loop; any
                // other error ends only the current client.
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
        // An IOException from open() reaches start() through agentStarted; if the IPC had already
        // opened, only the log records it.
        agentStarted.completeExceptionally(e)
        logger.error(decodeString(1119695625, -1119690773, -1119697864), e)

      } catch (e: Throwable) {
        agentStarted.completeExceptionally(e)
        logger.error(decodeString(1119695629, -1119702625, -1119697864), e)
      }
    } finally {
      try {
        // A close failure is only logged so that cleanup() below still runs.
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

  /**
   * Reads frames until the client disconnects: readInt takes a big-endian 4-byte length, then that
   * many bytes form one message, parsed through its own stream. Example: bytes 00 00 00 05
   * followed by five bytes give messageSize 5 and a 5-byte message. A message shorter than its
   * fields raises EOFException, which ends this client like a normal disconnect.
   */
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
          // EOF is the normal end of a client session.
          logger.info(decodeString(169846913, -169864645, -169844822))
        } catch (e: ClosedChannelException) {
          logger.info(decodeString(169846914, 169860339, -169844822))
          // Rethrown so startForwarding stops accepting.
          throw e
        } catch(e: Throwable) {
          // Other failures, including exceptions from sign, end only this client's session.
          logger.error(decodeString(169846915, -169864803, -169844822), e)
        }
      }
    }
  }

  /**
   * The reply is built in a memory buffer first so its size is known before the 4-byte length
   * prefix is written to the client. Every branch writes at least one type byte, so no reply is
   * empty.
   */
  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val messageType = incomingMessageStream.readByte()
    val byteArrayOutputStream = ByteArrayOutputStream()
    val outputStream = DataOutputStream(byteArrayOutputStream)
    when (messageType) {
      SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        logger.trace { decodeString(132873725, -132861105, -132871471) }

        val identities = try {
          // A failing remote call is treated as having no keys, so the client gets a valid answer
          // with a count of 0 instead of losing the connection.
          sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
        } catch (e: Throwable) {
          logger.warn(decodeString(132873724, 132868344, -132871471), e)
          listOf()
        }

        logger.trace { decodeString(132873715, -132846911, -132871471) }

        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
        // The body is the type byte, the identity count, then each key blob and comment, each with
        // a 4-byte length. Example: one identity with a 33-byte blob and a 5-byte comment gives
        // 1+4+4+33+4+5 = 51 bytes, framed as 55.
        outputStream.writeInt(identities.size)

        for ((keyBlob, comment) in identities) {
          outputStream.writeInt(keyBlob.size)
          outputStream.write(keyBlob)
          outputStream.writeInt(comment.size)
          outputStream.write(comment)
        }
      }

      SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
        logger.trace { decodeString(132873714, 132844698, -132871471) }

        // The fields are read in protocol order: key blob, data to sign, then flags; each blob has
        // a 4-byte length.
        val keyBlobLength = incomingMessageStream.readInt()
        val keyBlob = incomingMessageStream.readNBytes(keyBlobLength)
        val dataLength = incomingMessageStream.readInt()
        val data = incomingMessageStream.readNBytes(dataLength)
        // The signed int is reinterpreted as unsigned, so a high bit set in flags is kept rather
        // than read as negative.
        val flags = incomingMessageStream.readInt().toUInt()

        // Unlike requestIdentities, exceptions here are not caught and end the client's session in
        // processAcceptedIPC.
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
            // The signature gets its own 4-byte length inside the reply body.
            outputStream.write(result.signature)
          }

          is FailureSignRequestResult -> {
            logger.trace { decodeString(132873719, 132867594, -132871471) }
            // A failed signature is answered with a failure byte alone.
            outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
          }
        }
      }

      SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
        logger.trace { decodeString(132873727, -132841637, -132871471) }
        // readUTF reads a 2-byte length and modified UTF-8; the name is used only for logging, and
        // every extension is refused.
        val extensionName = incomingMessageStream.readUTF()
        logger.trace { decodeString(132873726, 132849289, -132871471) + extensionName }
        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
      }

      else -> {
        // Any unknown type is answered with a failure byte and the connection stays open.
        logger.trace { decodeString(132873718, 132862452, -132871471) + messageType }
        outputStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
      }
    }
    val messageBytes = byteArrayOutputStream.toByteArray()

    // This frame has the same length-prefixed layout as the incoming messages.
    dataOutputStream.writeInt(messageBytes.size)
    dataOutputStream.write(messageBytes)
  }

  /**
   * This starts forwarding and suspends until the IPC has opened, rethrowing the open failure if
   * there was one. The require stops a second start while the thread runs; starting an already
   * finished thread would make Thread.start throw IllegalThreadStateException.
   */
  suspend fun start() {
    require(!forwardingThread.isAlive) { decodeString(663338881, -663332967, -663336795) }

    forwardingThread.start()
    agentStarted.await()
  }

  /**
   * Waits at most timeoutMs for the forwarding thread to end; by Thread.join, 0 waits without
   * limit.
   */
  fun waitFor(timeoutMs: Long) {
    forwardingThread.join(timeoutMs)
  }

  /**
   * This becomes false once the forwarding loop and its cleanup have finished.
   */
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

    /**
     * Companion properties initialize in order, so this table, the cache and the logger exist
     * before ipcFactory may call decodeString.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()

    // Cache of strings already decrypted by decodeString
    private val decodedStrings = arrayOfNulls<String>(34)

    private val logger: Logger = Logger.getInstance(SshAgentForwarder::class.java)

    /**
     * The factory is chosen once, when the class loads; on an OS that is neither Unix nor Windows,
     * error() makes class initialization fail.
     */
    val ipcFactory: SshAgentIpcFactory = when {
      SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
      SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
      else -> error(decodeString(-457451301, 457456590, 457453504))
    }

    // Fills the table from two packed blobs of length-prefixed chunks
    private fun unpackStrings(): Array<String?> {
      // Both blobs write into the same 34-slot array; slots no chunk reaches stay null.
      val strings = arrayOfNulls<String>(34)
      // The first blob fills slots from 0 and returns the next free slot, where the second blob
      // continues.
      val count = unpackBlob("\u0006k3A=8a\u0006", 8, 94, strings, 0)
      unpackBlob("K&~\u000cpu,K&~\u000cpu,K&\u0013+\u001e\u008b\u009aflN\u0005_\u00bc7\u00ebB\u0022x\u0084\u00b9\u0089\u009a\u001c\u0022\u008f\u00aa\u00a8B*\u00ca\u00cd\u00cf\u00a5%\u00c8\u0000F0\u0008\u00b0\u0014\u00a7\u00dd\u00dd.\u00c0&\u00d0\u00ca?m\u001a\u005cke4\u00bb\u00b9\u00f5\u00bf(\u00eb\u00dc\u0002\u0081nw[\u00f2\u00b2\u0022K\u0002\u00c2\u00abz_\u00e6 n\u00c5\u0017\u00db\u0019\u00d0+\u00fe\u000f/\u001e\u008b's\u00c3(\u00172\u00a4#\u001eJ\u00c03\u00e5\u00d2Y\u00b8 \u00b8\u00b1\u00ea\u0011\u00b9\u0086\u00d9\u0089,\u000e\u0007Iv5\u0007\u00da\u00e2\u0018[Z\u001d\u000c\u0019\u007f\u00eb\u00cb4MLVE,\u001bz\u0001K\u0001K\u0001K%\u00ab\u00be\u009b\u008ed\u00ee\u000eUW\u00b66\u00aab\u000a|\u00819%\u0096\u00fb\u00fb\u00f1\u0019\u00b0\u0007\u00ba\u00d6\u0090]2\u001b\u00ec\u0097\u00b7\u00e3\u00c8\u0019\u0024\u00f7\u0006\u0010\u0099\u0015\u000c \u0009\u0092=\u009b\u00dbq8)^S\u0012\u0016D\u0086Z:RL\u00aaWg\u00c6\u00c9\u00ed1\u00ea\u00c8\u0010\u000d!8\u0088\u00d6\u00d1Jb.\u0002m!\u00b9\u00e8A\u00fb\u00da\u0011^\u0015\u008d\u00c7;\u00d6d\u00a0q\u00a0\u00db\u00f5h|\u00f8\u00bd\u00c1)p\u0001vA\u00d8\u00d1X\u00cbk<\u00cc\u00f8\u008f5;\u00e0.\u0008\u0009w\u00c7\u001c\u0096\u0086\u00e5\u0096\u00d9X\u0015\u0008\u00d8\u00fc\u00afj\u0014^@>:\u0003\u00e1({sj\u00f5\u00c3\u00d0\u00cf\u00ca\u00b8X\u00be\u00b1\u00fd'\u0081\u0081\u000d%\u00dc\u00bc\u00c1\u008db7,\u0092\u00d1\u001d\u00ea\u000b^j\u0024\u00c4s\u001el\u0009K5\u001ad\u00a2b\u000d[\u009e\u00e9[\u00abw\u00a2\u0098\u009b\u0003b1\u00fb\u00cd\u00ee\u0087\u00d5D\u00dcp\u00fa,\u001d9\u0090\u00c9K.VGB~T\u0016\u00f5\u00d8\u0090\u005c\u0084\u0097N\u0088.\u009c\u00da\u00d9(\u00bd\u00f2v\u009e=.g\u0024\u0002\u00ddW\u0084h\u0018\u009b\u001f\u00ba\u009fU\u00b0\u00adO\u00c30\u0007\u001a\u00d8\u00c9IO\u00f6\u0092R\u00f1\u0006\u00d4\u00e5\u009b\u00e4\u00b0c\u00add\u00a9&\u0006\u0096\u0022\u00d9\u00eb\u008e\u0080\u0024\u00bf\u00f9\u0019f4\u00f3\u0004\u00f6\u0016\u00c2\u001b'y\u00cah\u00cf\u0011 ^\u0002\u008f\u0092\u001bKh\u0089\u00d3\u0003VE\u00ef\u00a9\u00a5\u00f6Go\u001b\u00c1\u0087\u00d6\u00a9\u00cd\u000a;\u00c9\u00f1%\u00e1\u00cf\u00fdAF\u00b9\u009d\u0005\u00ae~\u00ae\u00e3\u00b3_\u000ct@\u0015\u00c8a\u00f7u\u00e9\u0091\u00bf\u00baaK\u00f3\u0002\u00bf\u00f8\u000e\u008e\u0094\u00e3\u008f\u00b8\u00d8(=\u00cd:\u008d\u0018\u00ee*O\u0022\u00e9A\u00a0\u001c\u00d8j\u001ao\u0087So\u00bc\u00c3\u0094\u0002o\u00f4\u000d\u007f\u0014fH\u00cc\u001fc\u00f4\u00cb;\u00cb\u00b8y-\u00d0\u00c4\u00c0\u00fb\u00e3\u00d4tj\u00e4-5\u0001\u009a\u00ab\u00b8\u00e3B\u00b2R\u00b5\u00d72\u00aa\u008f\u00d0\u0097\u00c4\u00ec\u00b9)\u00ed\u00cf\u00c2\u00e3v;X|\u00c2[X\u0082N\u009e\u00eb(X\u00aa\u008e\u00c1\u009e\u00af\u00d9\u00ca3E\u00d9\u00d3\u00d8\u0095\u00ec\u00ees\u0084{\u00a4\u00a3}u\u008dm\u000b\u009c&\u00d25\u00c9\u00a6/.\u00f2b\u00fb\u00fe\u00a0\u00df\u0022y\u00f8\u009fv\u000b3D( p\u000eTMW\u00b5\u00d8\u0009\u0018>\u009a\u00d0\u00bd\u00b8e-\u00b1rMb\u00cfo\u0083r\u00b1+a=hE\u00b4\u0098\u00a3;\u00e5\u00b5\u0086\u00ab\u0007\u000e\u00cc\u00a5\u00ba\u0085\u00cf\u000d\u00cf\u009a\u0017\u009d\u0000003.\u00e7\u0012\u00da\u00f1\u000d)H\u0087u\u00cc\u00da\u00cd\u0014i\u001c\u0098\u0018\u00d2i\u0083\u009635\u00107`\u009d\u00ef\u005c:\u00e8\u00be\u00d9\u00ca\u00faw\u00bb&\u0094\u00c7\u008da\u00a6\u00224t\u00a2\u008b\u00c9E\u00f5A\u00bf\u000a3\u00ff\u00f9)\u0011&X9\u00bf\u00d3\u001cM\u0014\u00ef|\u00b3\u001a@e\u00f9\u00c22\u0015\u0010 ^F\u00c0EF\u0000\u008e\u00d4\u000arp`R\u00e5\u000fr\u00c3\u008d\u00d8\u008c\u0002F\u0017-\u008a9\u0090\u00d0\u00f5\u0002e\u00e9'&\u008c\u001e\u00f28\u00f5\u000fZ\u009a\u00a8\u009b\u001b\u0013`xV\u0089\u00aaE\u0001\u00e7\u00f0T\u001d\u0081L\u00b9~\u00b1\u00cd\u00fc\u007f\u008b\u0010\u0024<<\u00e2\u00e6\u001bU\u00abD,\u009f\u00baq\u00df\u00b8\u00e7\u00cb\u0080\u00ddO\u008b)\u00c70IY\u0000\u00abn)\u00ac3l\u0001K0\u000b\u001c\u008f\u00da\u00e6d^\u0004]\u009cw\u00efJ\u00a2y\u0094\u0099\u0087\u0082\u00afyzS\u00b4Y\u00ea\u0080U\u00f4\u00d0l\u00f1\u00abN)\u00fd\u0090\u00c9\u00d5Dd\u00f5\u00ad\u0006<\u00e4\u00e2\u0097", 16, 19, strings, count)
      return strings
    }

    /**
     * This splits the blob into chunks, XORs each character with key xor BLOB_KEYS[j % 7], and
     * stores each result in the next slot. The first chunk's length is given; each later length is
     * the single character after the previous chunk. Example: an 8-character blob with firstLength
     * 8 yields one chunk and returns start + 1.
     */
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
        // The blob must end exactly at a chunk boundary; otherwise substring runs past the end and
        // throws.
        if (position >= blob.length) return count
        // the character after a chunk holds the length of the next one
        length = blob[position].code
        position++
      }
    }

    /**
     * The low 16 bits of index xor key xor a constant give the slot, and a cached result is
     * returned at once. Otherwise two starting keys come from the low and second bytes of seed xor
     * key, each minus a shift looked up by the first character's low byte and wrapped into 0..255.
     * Example: a low byte of 10 with shift 20 gives -10, so evenKey becomes 246.
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0xfffff73a.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // An empty or missing table slot makes this throw: chars[0] needs a character, and !! needs
      // a value.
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
          // After each character, its key is rotated right by 3 bits within a byte and XORed with
          // the decoded character, so every output character depends on all earlier ones at the
          // same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // The slot is filled only after a full decode, so later calls with the same slot skip the
      // work.
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
