package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/** The host's port forwarding manager (an application service); its calls run on the UI thread. */
internal class BackendPortForwardingManager : PortForwardingManagerImpl() {
  /** Forwards [portNumber]: from the client to the host for a reversed configuration, else from the host. */
  suspend fun tryCreatePort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation,
  ): PortForwardingResult =
    if (configuration.isPerClientReversedForwardedPort()) createReversePort(portNumber, configuration, presentation, labels)
    else createDirectPort(portNumber, configuration, presentation, labels)
}
