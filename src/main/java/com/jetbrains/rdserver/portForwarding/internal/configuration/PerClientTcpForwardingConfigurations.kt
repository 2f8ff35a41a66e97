package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.TcpForwardingType

/** What a per-client forwarding asks for: the port number it would like on the other side. */
class PerClientPortAttributes(val preferredPortNumber: Int)

/** A host port forwarded to each client (on [PerClientPortAttributes.preferredPortNumber] there). */
class PerClientTcpForwardingConfigurationImpl(val attributes: PerClientPortAttributes) :
  PortConfiguration.TcpForwarding(TcpForwardingType.PER_CLIENT)

/** A client port forwarded to the host (on [PerClientPortAttributes.preferredPortNumber] there). */
class PerClientTcpReversedForwardingConfigurationImpl(val attributes: PerClientPortAttributes) :
  PortConfiguration.TcpForwarding(TcpForwardingType.PER_CLIENT_REVERSED)
