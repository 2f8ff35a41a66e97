/*
 * Tests BackendPortForwardingManager as an application service: tryCreatePort returns Success for
 * a valid port and a failure result when the port or its counterpart is taken, out of the TCP
 * range, or a reverse forwarding is declined by the controller, and it throws when no controller
 * can be asked or forwarding is off. The controller's confirmation handler records each asked port
 * and replies with `answer`. The last test checks ForwardedPortValidator and the
 * ForwardedPortsFilter extensions on plain port lists, without the service.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.*
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.*
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterBackendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterFrontendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.configuration.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PortForwardingManagerTest {
  /**
   * Ports the controller was asked to confirm, in order.
   */
  private val asked = ArrayList<Int>()
  private var answer = true
  /**
   * Only the first test registers this session with ClientSessionsManager, so the second runs with
   * no controller; leave unregisters it after each test.
   */
  private val controller = ClientAppSession(ClientId("controller"), ClientType.CONTROLLER).also { session ->
    session.rdProtocol.portForwardingModel.askReverseForwardingConfirmation.setSync { asked += it; answer }
  }
  private val noName = PortPresentation()

  private fun global() = PortConfiguration.TcpForwarding(TcpForwardingType.GLOBAL)
  /**
   * In a direct configuration the port number is on the host and the preferred one on the client;
   * a reverse configuration flips the two sides.
   */
  private fun direct(preferred: Int) = PerClientTcpForwardingConfigurationImpl(PerClientPortAttributes(preferred))
  private fun reverse(preferred: Int) = PerClientTcpReversedForwardingConfigurationImpl(PerClientPortAttributes(preferred))
  private fun port(n: Int, c: PortConfiguration) = ForwardedPortImpl.create(n, emptySet(), c, noName)

  /** The host's service, forwarding enabled; [block] runs on the UI thread. */
  private fun onEdt(block: suspend (BackendPortForwardingManager) -> Unit) {
    // Each call installs a new Application and registers the service on it.
    val app = Application().also { ApplicationManager.setApplication(it) }
    app.registerServiceImplementation(PortForwardingManager::class.java, BackendPortForwardingManager::class.java)
    val manager = app.getService(PortForwardingManager::class.java) as BackendPortForwardingManager
    manager.portForwardingEnabled.value = true
    runBlocking(Dispatchers.EDT) { block(manager) }
  }

  @AfterEach fun leave() = ClientSessionsManager.unregister(controller)

  @Test fun `forwards, lists and removes direct and reverse ports`() = onEdt { m ->
    ClientSessionsManager.register(controller)
    // The "web" label lets getPorts find the port by that label.
    val web = (m.tryCreatePort(8080, setOf("web"), global(), noName) as Success).port
    assertEquals(listOf(web), m.getPorts("web"))
    assertTrue(m.getPorts("db").isEmpty())
    // Host 8080 is taken, whatever configuration the new request uses.
    assertInstanceOf(PortAlreadyForwarded::class.java, m.tryCreatePort(8080, emptySet(), direct(9090), noName))
    // 70000 lies beyond the highest TCP port, 65535.
    assertInstanceOf(PortOutOfValidRange::class.java, m.tryCreatePort(70000, emptySet(), global(), noName))

    // Reverse forwarding asks the controller, which still answers true.
    val back = (m.tryCreatePort(5000, emptySet(), reverse(5001), noName) as Success).port
    answer = false
    assertInstanceOf(DeclinedByUsers::class.java, m.tryCreatePort(5002, emptySet(), reverse(5003), noName))
    // a loop between a direct and a reverse port, either way round
    assertInstanceOf(PortAlreadyForwarded::class.java, m.tryCreatePort(8080, emptySet(), reverse(8080), noName))
    assertInstanceOf(PortAlreadyForwarded::class.java, m.tryCreatePort(5001, emptySet(), direct(5000), noName))
    // Only 5000 and 5002 were asked, so both loops were rejected before any confirmation request.
    assertEquals(listOf(5000, 5002), asked)
    // Ports are listed in creation order; the declined reverse port was not kept.
    assertEquals(listOf(web, back), m.getPorts())

    assertTrue(m.removePort(web))
    // A second removal of the same port returns false.
    assertFalse(m.removePort(web))
    // A removed port is marked invalid.
    assertFalse((web as ForwardedPortImpl).valid)
    assertEquals(listOf(back), m.getPorts())
  }

  @Test fun `fails without a controller to ask or with forwarding disabled`() = onEdt { m ->
    val noController = runCatching { m.tryCreatePort(5000, emptySet(), reverse(5000), noName) }.exceptionOrNull()
    assertEquals("No controller client to confirm the reverse forwarding of port 5000", noController?.message)
    m.portForwardingEnabled.value = false
    val disabled = runCatching { m.tryCreatePort(8080, emptySet(), global(), noName) }.exceptionOrNull()
    assertEquals("Port forwarding is disabled", disabled?.message)
    // Neither failed call left a port behind.
    assertTrue(m.getPorts().isEmpty())
  }

  @Test fun `validator and filter rules`() {
    val exposed = PortConfiguration.UrlExposure("http://localhost:3000")
    // An exposed URL port with a number in range validates to null, meaning no conflict.
    assertNull(ForwardedPortValidator.validatePort(emptyList(), port(3000, exposed)))
    assertInstanceOf(PortOutOfValidRange::class.java, ForwardedPortValidator.validatePort(emptyList(), port(0, exposed)))
    // host 6000 -> client 6001 and client 6002 -> host 6003
    val ports = listOf(port(6000, direct(6001)), port(6002, reverse(6003)))
    // filterBackendForwardedPorts matches by host-side number: 6000 finds the direct port and 6003
    // the reverse one.
    assertEquals(ports, ports.filterBackendForwardedPorts(6000) + ports.filterBackendForwardedPorts(6003))
    // filterFrontendForwardedPorts matches by client-side number: 6001 finds the direct port and
    // 6002 the reverse one.
    assertEquals(ports, ports.filterFrontendForwardedPorts(6001) + ports.filterFrontendForwardedPorts(6002))
    // 6001 is only a client-side number, so there is no host-side match.
    assertTrue(ports.filterBackendForwardedPorts(6001).isEmpty())
    // a host port taken by a reverse port, a client port taken by a direct port; the other sides are free
    assertInstanceOf(PortAlreadyForwarded::class.java, ForwardedPortValidator.validatePort(ports, port(6003, global())))
    // A reverse port from client 6001 clashes with the direct port's client end.
    assertInstanceOf(PortAlreadyForwarded::class.java, ForwardedPortValidator.validatePort(ports, port(6001, reverse(7000))))
    // Host 6001 and client 7001 are both free.
    assertNull(ForwardedPortValidator.validatePort(ports, port(6001, direct(7001))))
    // Client 6000 and host 7002 are both free.
    assertNull(ForwardedPortValidator.validatePort(ports, port(6000, reverse(7002))))
  }
}
