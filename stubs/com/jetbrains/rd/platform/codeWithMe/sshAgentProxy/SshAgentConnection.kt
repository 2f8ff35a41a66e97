// Stand-in for the rd platform's ssh agent link (com.jetbrains.rd.platform.codeWithMe.sshAgentProxy): the
// agent protocol's message numbers, the host's side of the client's agent, and a client agent holding a real key.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentIdentity
import com.jetbrains.codeWithMe.model.SshAgentModel
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyPairGenerator
import java.security.Signature

@Suppress("EnumEntryName")
enum class SSH_AGENT_COMMAND(val value: Byte) {
  SSH_AGENT_FAILURE(5),
  SSH_AGENTC_REQUEST_IDENTITIES(11),
  SSH_AGENT_IDENTITIES_ANSWER(12),
  SSH_AGENTC_SIGN_REQUEST(13),
  SSH_AGENT_SIGN_RESPONSE(14),
  SSH_AGENTC_EXTENSION(27),
}

/** The host's side: each request is a call that the client's agent answers. */
class SshAgentConnection(private val model: SshAgentModel) {
  fun requestIdentities(arg: RequestIdentitiesArg): List<SshAgentIdentity> = model.requestIdentities.sync(arg)
  fun sign(arg: SignRequestArg): SignRequestResult = model.sign.sync(arg)
}

/** The client's agent: holds one Ed25519 key made here and answers the model's calls with it. */
class ClientSshAgent(model: SshAgentModel, comment: String = "client-key") {
  private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
  /** The public key in ssh wire format: string "ssh-ed25519", string the 32 raw key bytes. */
  val publicKeyBlob: ByteArray = wire(ALGORITHM.toByteArray(), keyPair.public.encoded.takeLast(32).toByteArray())
  val identity = SshAgentIdentity(publicKeyBlob, comment.toByteArray())

  init {
    model.requestIdentities.setSync { listOf(identity) }
    model.sign.setSync { arg ->
      if (!arg.keyBlob.contentEquals(publicKeyBlob)) FailureSignRequestResult("unknown key")
      else {
        val signer = Signature.getInstance("Ed25519").apply { initSign(keyPair.private); update(arg.data) }
        SuccessSignRequestResult(wire(ALGORITHM.toByteArray(), signer.sign()))
      }
    }
  }

  private companion object {
    const val ALGORITHM = "ssh-ed25519"
    fun wire(vararg strings: ByteArray): ByteArray = ByteArrayOutputStream().also { bytes ->
      DataOutputStream(bytes).use { out -> strings.forEach { out.writeInt(it.size); out.write(it) } }
    }.toByteArray()
  }
}
