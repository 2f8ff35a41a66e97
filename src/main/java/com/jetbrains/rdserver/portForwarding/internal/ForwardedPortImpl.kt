package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl

/** A port that the manager forwards; it stays valid until the manager removes it. */
internal class ForwardedPortImpl private constructor(
  override val targetPortNumber: Int,
  override val counterpartPortNumber: Int?,
  override val labels: Set<String>,
  override val configuration: PortConfiguration,
  val presentation: PortPresentation,
) : ForwardedPort {
  @Volatile
  var valid: Boolean = true

  override fun toString() = "ForwardedPort($targetPortNumber -> $counterpartPortNumber, ${configuration::class.java.simpleName}, $labels)"

  companion object {
    fun create(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPortImpl {
      // the other side takes the preferred port if the configuration names one, else the same number; an exposed URL has none
      val counterpart = when (configuration) {
        is PerClientTcpForwardingConfigurationImpl -> configuration.attributes.preferredPortNumber
        is PerClientTcpReversedForwardingConfigurationImpl -> configuration.attributes.preferredPortNumber
        is PortConfiguration.TcpForwarding -> portNumber
        is PortConfiguration.UrlExposure -> null
      }
      return ForwardedPortImpl(portNumber, counterpart, labels.toSet(), configuration, presentation)
    }
  }
}
