// Stand-in for the generated port forwarding protocol model (com.jetbrains.codeWithMe.model): the client
// answers whether it agrees to a reverse forwarding of a port.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

class PortForwardingModel {
  /** Host asks, client answers: may the port be forwarded from the client to the host? */
  val askReverseForwardingConfirmation = RdCall<Int, Boolean>()
}

val IProtocol.portForwardingModel: PortForwardingModel
  get() = getOrCreateExtension(PortForwardingModel::class) { PortForwardingModel() }
