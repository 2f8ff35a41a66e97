package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.SshAgentRequesterProcessInfo
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Makes the local endpoint (socket or pipe) that ssh clients reach the forwarded agent through. */
interface SshAgentIpcFactory {
  /** Whether an endpoint with this key is there already. */
  fun exists(key: String): Boolean

  /** A fresh key: what SSH_AUTH_SOCK takes. */
  fun generateKey(): String

  /** The endpoint for the key; nothing is opened until [SshAgentIpc.open]. */
  fun create(key: String): SshAgentIpc
}

/** The agent's local endpoint: opened once, it accepts one ssh client after another. */
interface SshAgentIpc : Closeable {
  val key: String
  val isOpen: Boolean

  /** The process of the connection accepted last, as far as the OS tells it. */
  val requesterProcessInfo: SshAgentRequesterProcessInfo?

  @Throws(IOException::class)
  fun open()

  /** Waits for the next client; throws [java.nio.channels.ClosedChannelException] once closed. */
  @Throws(IOException::class)
  fun accept(): Streams

  /** Removes what the endpoint left behind once closed (a socket file). */
  fun cleanup()

  /** One client's connection; closing it ends the connection. */
  class Streams(val inputStream: InputStream, val outputStream: OutputStream, private val onClose: () -> Unit) : Closeable {
    override fun close() = onClose()
  }
}
