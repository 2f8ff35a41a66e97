package com.jetbrains.rdserver.portForwarding

/** Settings of the backend's port forwarding. */
object PortForwardingConfiguration {
  /** The TCP port numbers that may be forwarded. */
  val validPortsRange: IntRange = 1..65535
}
