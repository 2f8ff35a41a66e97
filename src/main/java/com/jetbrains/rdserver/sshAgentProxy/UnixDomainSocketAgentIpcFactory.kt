/*
 * Backs the ssh agent endpoint with a Unix domain socket whose file path under the temp dir is
 * also its key. open binds a server channel at that path. accept hands out a stream pair over each
 * accepted channel and records the peer's user name. close stops accepting, and cleanup deletes
 * the socket file that binding leaves on disk.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.SshAgentRequesterProcessInfo
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import jdk.net.ExtendedSocketOptions

/** A Unix domain socket at a path under the temp dir; the key is that path. */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  override fun generateKey(): String =
    Path.of(System.getProperty("java.io.tmpdir"), "ssh-agent-${UUID.randomUUID()}.sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  @Volatile private var server: ServerSocketChannel? = null

  override val isOpen: Boolean get() = server?.isOpen == true

  @Volatile override var requesterProcessInfo: SshAgentRequesterProcessInfo? = null
    private set

  override fun open() {
    // The channel is stored before binding, so close can still release it if bind throws.
    val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
    server = channel
    channel.bind(UnixDomainSocketAddress.of(key))
  }

  override fun accept(): SshAgentIpc.Streams {
    val channel = (server ?: throw ClosedChannelException()).accept()
    // Any failure to read the peer credentials leaves the user null rather than failing the
    // accept.
    val user = runCatching { channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().name }.getOrNull()
    requesterProcessInfo = SshAgentRequesterProcessInfo(null, null, user)
    return SshAgentIpc.Streams(Channels.newInputStream(channel), Channels.newOutputStream(channel)) { channel.close() }
  }

  override fun close() {
    server?.close()
  }

  override fun cleanup() {
    Files.deleteIfExists(Path.of(key))
  }
}
