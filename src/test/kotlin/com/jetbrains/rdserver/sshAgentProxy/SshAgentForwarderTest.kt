/*
 * Tests SshAgentForwarder, which listens on a Unix domain socket at `ipcKey` and relays SSH agent
 * messages over an SshAgentModel to the ClientSshAgent sharing that model. The tests start the
 * forwarder and then talk to it, either through OpenSSH tools with SSH_AUTH_SOCK pointing at the
 * socket or with raw length-prefixed bytes. Terminating the lifetime stops the forwarder and
 * removes its socket file. Further tests cover a second start, a requested path whose socket
 * already exists, and a path that cannot be opened.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.SshAgentModel
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.ClientSshAgent
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SshAgentForwarderTest {
  private val lifetime = LifetimeDefinition()
  private val model = SshAgentModel()
  private val agent = ClientSshAgent(model)
  /**
   * A null key lets the forwarder choose its own socket path, exposed as `ipcKey`.
   */
  private val forwarder = SshAgentForwarder(lifetime, SshAgentConnection(model), null)

  private fun run(dir: File, vararg command: String): String {
    // stderr is merged into stdout, so a non-zero exit shows all the tool's output in the failure
    // message.
    val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true)
      .apply { environment()["SSH_AUTH_SOCK"] = forwarder.ipcKey }.start()
    val output = process.inputStream.readAllBytes().decodeToString()
    assertEquals(0, process.waitFor(), output)
    return output
  }

  @Test
  fun `ssh-add lists and ssh-keygen signs through the forwarder`(@TempDir dir: File) {
    runBlocking { forwarder.start() }
    val listed = run(dir, "ssh-add", "-l")
    assertTrue(listed.contains("client-key (ED25519)"), listed)
    // The public key file is the agent's blob in the OpenSSH one-line format. `ssh-keygen -Y sign`
    // therefore finds the matching key in the agent, asks it to sign, and writes `data.sig`.
    File(dir, "key.pub").writeText("ssh-ed25519 " + Base64.getEncoder().encodeToString(agent.publicKeyBlob) + " client-key\n")
    File(dir, "data").writeText("signed text")
    run(dir, "ssh-keygen", "-Y", "sign", "-f", "key.pub", "-n", "file", "data")
    // A shell is used only so the data can be redirected into stdin.
    val checked = run(dir, "sh", "-c", "ssh-keygen -Y check-novalidate -n file -s data.sig < data")
    assertTrue(checked.contains(listed.split(" ")[1]), checked) // the fingerprint ssh-add showed
    lifetime.terminate()
    // This waits up to 5000 ms for the forwarder to stop after the lifetime ends.
    forwarder.waitFor(5000)
    assertFalse(forwarder.isAlive)
    assertFalse(Files.exists(Path.of(forwarder.ipcKey)))
  }

  @Test
  fun `an unknown message gets a failure and the connection goes on`() {
    runBlocking { forwarder.start() }
    SocketChannel.open(UnixDomainSocketAddress.of(forwarder.ipcKey)).use { channel ->
      val input = DataInputStream(Channels.newInputStream(channel))
      // Each message is a 4-byte big-endian length, here 1, followed by the message body: a single
      // type byte, here 99.
      channel.write(ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 99)))
      // The reply is 1 byte long, which is just the failure code.
      assertEquals(1, input.readInt())
      assertEquals(5, input.readByte().toInt()) // SSH_AGENT_FAILURE
      // The connection is still open after the failure. This next 1-byte message is answered with
      // a length-prefixed body: type byte 12, a key count of 1, and then the length-prefixed
      // public key blob.
      channel.write(ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 11)))
      val answer = DataInputStream(input.readNBytes(input.readInt()).inputStream())
      assertEquals(12, answer.readByte().toInt())
      assertEquals(1, answer.readInt())
      assertArrayEquals(agent.publicKeyBlob, answer.readNBytes(answer.readInt()))
    }
    lifetime.terminate()
  }

  @Test
  fun `start twice is refused and a key whose socket exists is not reused`() {
    runBlocking { forwarder.start() }
    // A second start on the same forwarder throws IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { runBlocking { forwarder.start() } }
    // Asking for a path where a live socket already exists gives a different `ipcKey`.
    val other = SshAgentForwarder(lifetime, SshAgentConnection(model), forwarder.ipcKey)
    assertNotEquals(forwarder.ipcKey, other.ipcKey)
    lifetime.terminate()
  }

  @Test
  fun `start throws when the agent socket cannot be opened`(@TempDir dir: File) {
    val unusable = SshAgentForwarder(lifetime, SshAgentConnection(model), File(dir, "missing/agent.sock").path)
    // The socket path lies in a directory that does not exist, so start throws IOException. The
    // timeout fails the test if start hangs instead.
    assertThrows(IOException::class.java) { runBlocking { withTimeout(5000) { unusable.start() } } }
  }
}
