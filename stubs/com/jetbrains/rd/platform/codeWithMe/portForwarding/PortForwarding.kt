// Stand-in for the rd platform's port forwarding API (com.jetbrains.rd.platform.codeWithMe.portForwarding):
// forwarded ports, their configurations and presentations, the manager interface and its results.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType { DIRECT, REVERSED }

/** Who a TCP forwarding is for and which way it goes. */
enum class TcpForwardingType { GLOBAL, PER_CLIENT, PER_CLIENT_REVERSED }

sealed class PortConfiguration {
  /** A port exposed to the clients through [exposedUrl]. */
  class UrlExposure(val exposedUrl: String) : PortConfiguration()

  /** A TCP port forwarded between the host and the clients. */
  open class TcpForwarding(val type: TcpForwardingType) : PortConfiguration()
}

fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure
fun PortConfiguration.isGlobalForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && type == TcpForwardingType.GLOBAL
fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && type == TcpForwardingType.PER_CLIENT
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && type == TcpForwardingType.PER_CLIENT_REVERSED

@JvmName("isGlobalForwardedPortOf")
fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = configuration.isGlobalForwardedPort()
@JvmName("isPerClientDirectForwardedPortOf")
fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean = configuration.isPerClientDirectForwardedPort()
@JvmName("isPerClientReversedForwardedPortOf")
fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration.isPerClientReversedForwardedPort()

/** How a port is shown to the users. */
data class PortPresentation(val name: String? = null, val description: String? = null)

interface ForwardedPort {
  /** The port that is forwarded. */
  val targetPortNumber: Int
  /** The port on the other side that the forwarding arrives at, if it has one. */
  val counterpartPortNumber: Int?
  val labels: Set<String>
  val configuration: PortConfiguration
}

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult()

  sealed class Error(val message: String) : PortForwardingResult()
  class PortAlreadyForwarded(val portNumber: Int) : Error("Port $portNumber is already forwarded")
  class PortOutOfValidRange(val portNumber: Int, val validRange: IntRange) :
    Error("Port $portNumber is out of the valid range $validRange")
  class CyclicForwardingError(val portNumber: Int) : Error("Forwarding port $portNumber would make a forwarding loop")
  class DeclinedByUsers(val portNumber: Int) : Error("Forwarding of port $portNumber was declined")
}

class PortAlreadyForwardedException(message: String, val existingPort: ForwardedPort) : Exception(message)

interface PortForwardingManager {
  fun isPortForwardingEnabled(): Boolean
  fun removePort(port: ForwardedPort): Boolean
  fun getPorts(label: String): List<ForwardedPort>
  fun getPorts(): List<ForwardedPort>
  @Deprecated("Use getPorts()")
  fun getPorts(hostPortNumber: Int): List<ForwardedPort>
}
