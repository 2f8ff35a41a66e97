// Stand-in for the generated protocol models of the forwarded ssh agent (com.jetbrains.codeWithMe.model):
// the calls the host makes to the client's agent, their arguments and results.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.impl.RdCall

/** The local process that asked the forwarded agent (what the host's side can tell of it). */
data class SshAgentRequesterProcessInfo(val pid: Long?, val command: String?, val user: String?)

/** One key of the agent: its public key blob (ssh wire format) and its comment. */
class SshAgentIdentity(val keyBlob: ByteArray, val comment: ByteArray) {
  operator fun component1() = keyBlob
  operator fun component2() = comment
}

class RequestIdentitiesArg(val requesterProcessInfo: SshAgentRequesterProcessInfo?)

class SignRequestArg(
  val keyBlob: ByteArray,
  val data: ByteArray,
  val flags: UInt,
  val requesterProcessInfo: SshAgentRequesterProcessInfo?,
  val destinationHost: String?,
)

sealed class SignRequestResult
/** The signature in ssh wire format (algorithm name and signature bytes). */
class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
class FailureSignRequestResult(val reason: String?) : SignRequestResult()

/** The calls the client's agent answers. */
class SshAgentModel {
  val requestIdentities = RdCall<RequestIdentitiesArg, List<SshAgentIdentity>>()
  val sign = RdCall<SignRequestArg, SignRequestResult>()
}
