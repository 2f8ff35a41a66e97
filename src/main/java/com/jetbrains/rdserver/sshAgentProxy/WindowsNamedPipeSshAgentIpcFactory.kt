/*
 * Backs the ssh agent endpoint with a Windows named pipe through JNA's Kernel32 bindings, the key
 * being the pipe name. open only sets a flag. Each accept creates a fresh pipe instance, blocks in
 * ConnectNamedPipe until a client arrives, and returns streams that read and write that instance.
 * close clears the flag and, if an accept is blocked, wakes it by connecting to the pipe itself,
 * so the waiting accept sees the flag and throws AsynchronousCloseException.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.SshAgentRequesterProcessInfo
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.ClosedChannelException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** A named pipe (what OpenSSH for Windows uses); the key is the pipe's name, `\\.\pipe\...`. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  /**
   * WaitNamedPipe with a 1 ms timeout succeeds only if an instance is free. Failing with any error
   * other than file-not-found, such as a timeout while every instance is busy, still means a pipe
   * of that name exists.
   */
  override fun exists(key: String): Boolean =
    Kernel32.INSTANCE.WaitNamedPipe(key, 1) || Kernel32.INSTANCE.GetLastError() != WinError.ERROR_FILE_NOT_FOUND

  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-${UUID.randomUUID()}"

  override fun create(key: String): SshAgentIpc = WindowsNamedPipeSshAgentIpc(key)
}

private class WindowsNamedPipeSshAgentIpc(override val key: String) : SshAgentIpc {
  private val kernel32 = Kernel32.INSTANCE
  @Volatile private var open = false
  @Volatile private var firstInstance = true
  /** The pipe instance that waits for a client in [accept]. */
  @Volatile private var waiting: WinNT.HANDLE? = null

  override val isOpen: Boolean get() = open

  @Volatile override var requesterProcessInfo: SshAgentRequesterProcessInfo? = null
    private set

  override fun open() {
    open = true
  }

  override fun accept(): SshAgentIpc.Streams {
    if (!open) throw ClosedChannelException()
    // Only the first instance carries the first-instance flag, so creation fails if another
    // process already holds the name; later instances join this object's pipe.
    val firstFlag = if (firstInstance) FILE_FLAG_FIRST_PIPE_INSTANCE else 0
    val pipe = kernel32.CreateNamedPipe(
      key, WinBase.PIPE_ACCESS_DUPLEX or firstFlag,
      WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_READMODE_BYTE or WinBase.PIPE_WAIT or WinBase.PIPE_REJECT_REMOTE_CLIENTS,
      WinBase.PIPE_UNLIMITED_INSTANCES, BUFFER_SIZE, BUFFER_SIZE, 0, null)
    if (pipe == WinBase.INVALID_HANDLE_VALUE) throw lastError("CreateNamedPipe")
    firstInstance = false
    waiting = pipe
    // close() sets open before it looks at waiting: one of the two sees the other
    val connected = open && (kernel32.ConnectNamedPipe(pipe, null) || kernel32.GetLastError() == WinError.ERROR_PIPE_CONNECTED)
    waiting = null
    // A close during the wait connects a throwaway client, so connected can be true while open is
    // false. Either failure closes this instance before throwing.
    if (!open || !connected) {
      val error = if (open) lastError("ConnectNamedPipe") else AsynchronousCloseException()
      kernel32.CloseHandle(pipe)
      throw error
    }
    val pid = WinDef.ULONGByReference()
    // Records the client's pid and, where the OS reports it, its command; the whole info is null
    // if the pid query fails.
    requesterProcessInfo = if (kernel32.GetNamedPipeClientProcessId(pipe, pid)) {
      val processId = pid.value.toLong()
      SshAgentRequesterProcessInfo(processId, ProcessHandle.of(processId).flatMap { it.info().command() }.orElse(null), null)
    }
    else null
    // The flag makes closing the streams idempotent, so the handle is released once.
    val closed = AtomicBoolean()
    return SshAgentIpc.Streams(PipeInputStream(pipe), PipeOutputStream(pipe)) {
      if (closed.compareAndSet(false, true)) {
        // Flushing before disconnecting lets the client read the last bytes written to it.
        kernel32.FlushFileBuffers(pipe)
        kernel32.DisconnectNamedPipe(pipe)
        kernel32.CloseHandle(pipe)
      }
    }
  }

  override fun close() {
    if (!open) return
    open = false
    if (waiting == null) return
    // wake the accept() that waits: connect to the pipe and leave at once
    val client = kernel32.CreateFile(key, WinNT.GENERIC_READ or WinNT.GENERIC_WRITE, 0, null, WinNT.OPEN_EXISTING, 0, null)
    if (client != WinBase.INVALID_HANDLE_VALUE) kernel32.CloseHandle(client)
  }

  /** A named pipe goes away with its last handle: nothing is left behind. */
  override fun cleanup() {}

  private inner class PipeInputStream(private val pipe: WinNT.HANDLE) : InputStream() {
    override fun read(): Int {
      val one = ByteArray(1)
      return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      if (len == 0) return 0
      // ReadFile fills the buffer from its start, so a nonzero offset reads into a temporary array
      // that is then copied to off.
      val buffer = if (off == 0) b else ByteArray(len)
      val count = IntByReference()
      if (!kernel32.ReadFile(pipe, buffer, len, count, null)) {
        val error = kernel32.GetLastError()
        // A client that disconnected counts as end of stream, not an error.
        if (error == WinError.ERROR_BROKEN_PIPE || error == WinError.ERROR_PIPE_NOT_CONNECTED) return -1
        throw IOException("ReadFile: " + Kernel32Util.formatMessage(error))
      }
      if (count.value == 0) return -1
      if (buffer !== b) System.arraycopy(buffer, 0, b, off, count.value)
      return count.value
    }
  }

  private inner class PipeOutputStream(private val pipe: WinNT.HANDLE) : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
      // WriteFile may write fewer bytes than asked, so the loop drops what was written and retries
      // the rest: 10 bytes with 4 written leaves 6.
      var rest = b.copyOfRange(off, off + len)
      while (rest.isNotEmpty()) {
        val count = IntByReference()
        if (!kernel32.WriteFile(pipe, rest, rest.size, count, null)) throw lastError("WriteFile")
        rest = rest.copyOfRange(count.value, rest.size)
      }
    }
  }

  private fun lastError(call: String) = IOException("$call $key: " + Kernel32Util.formatMessage(kernel32.GetLastError()))

  private companion object {
    const val BUFFER_SIZE = 64 * 1024
    /** The name must not be taken by a pipe of another process (not among the library's constants). */
    const val FILE_FLAG_FIRST_PIPE_INSTANCE = 0x00080000
  }
}
