/*
 * Checks how ConnectionAttempt answers a joining guest's wires. The host's dialog is shown only
 * for the primary wire, and non-primary wires are declined. A guest limit or a required password
 * is answered without asking. The end of an attempt is observed through its debug log line, which
 * must be logged on the UI thread. Dialog prompts are counted in asked, and answer sets the reply.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import com.jetbrains.rd.platform.codeWithMe.permissions.*
import com.jetbrains.rd.platform.codeWithMe.permissions.ConfirmationResult.*
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.session.ClientConnection
import com.jetbrains.rdserver.session.ServerSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class ConnectionAttemptTest {
  private var asked = 0
  private var answer = TestDialog.YES
  /**
   * With a limit of one guest, "second" is refused once "first" is accepted.
   */
  private val host = ServerSession(guestLimit = 1)
  /** What the host heard of ended attempts, and whether on the UI thread. */
  private val ended = LinkedBlockingQueue<Pair<String, Boolean>>()
  /**
   * Records each end message together with whether it was logged on the event dispatch thread.
   */
  private val listener: (Logger.Record) -> Unit = {
    if (it.message.startsWith("Forgot the connection attempt")) ended += it.message to SwingUtilities.isEventDispatchThread()
  }

  init {
    // The end message is a debug record, so debug logging must be on for it to reach the listener;
    // cleanUp turns it off again.
    Logger.debugEnabled = true
    Logger.listeners += listener
    // Each prompt increments asked and returns the current answer.
    TestDialogManager.setTestDialog { asked++; answer }
  }

  @AfterEach fun cleanUp() {
    Logger.listeners -= listener
    TestDialogManager.setTestDialog(null)
    Logger.debugEnabled = false
  }

  private fun wire(name: String, primary: Boolean, flow: Property<FlowEvent> = Property(ActiveState)) =
    Wire(name, WireDescriptor(WireSettings(primary)), flow)

  private fun join(clientId: String): Pair<ConnectionAttempt, ConfirmationResult> {
    val connection = ClientConnection(clientId, "session")
    val attempt = ConnectionAttempt(host, connection, false)
    // Waits up to 5 s for the result of submitting the primary wire "main".
    return attempt to attempt.resubmit(wire("main", true), connection).get(5, TimeUnit.SECONDS)
  }

  private fun endedOnUiThread(): String {
    // If nothing arrives within 5 s, the !! throws and the test fails.
    val (message, onUi) = ended.poll(5, TimeUnit.SECONDS)!!
    assertTrue(onUi)
    return message
  }

  @Test fun `the host confirms the primary wire, other wires are declined, the flow ends the attempt`() {
    val connection = ClientConnection("guest", "session")
    val attempt = ConnectionAttempt(host, connection, false)
    val flow = Property<FlowEvent>(ActiveState)
    val primary = attempt.resubmit(wire("main", true, flow), connection)
    val other = attempt.resubmit(wire("extra", false), connection)
    assertEquals(ACCEPTED, primary.get(5, TimeUnit.SECONDS))
    assertEquals(DECLINED, other.get(5, TimeUnit.SECONDS))
    // One prompt for two wires: the non-primary wire was declined without asking.
    assertEquals(1, asked)

    // TerminalState alone does not end the attempt. The next flow event after it does, and the
    // message ends with "the client left the session".
    flow.value = TerminalState
    assertTrue(ended.isEmpty())
    flow.value = object : FlowEvent {}
    assertEquals("Forgot the connection attempt of client guest, the client left the session", endedOnUiThread())
  }

  @Test fun `the host declines`() {
    answer = TestDialog.NO
    assertEquals(USER_DECLINED, join("guest").second)
    assertEquals("Forgot the connection attempt of client guest", endedOnUiThread())
  }

  @Test fun `guest limit and password are answered without asking, terminate ends the attempt`() {
    val (first, accepted) = join("first")
    assertEquals(ACCEPTED, accepted)
    // The guest limit is answered without a dialog, so asked stays at 1 through the password case
    // as well.
    assertEquals(GUEST_LIMIT_REACHED, join("second").second)
    assertEquals("Forgot the connection attempt of client second", endedOnUiThread())
    host.passwordRequired = true
    val (third, result) = join("third")
    assertEquals(PASSWORD_REQUIRED, result)
    assertEquals(1, asked)
    // Terminating an attempt that was refused logs the plain message. Terminating the accepted
    // attempt of "first" adds the left-session suffix.
    third.terminate()
    assertEquals("Forgot the connection attempt of client third", endedOnUiThread())
    first.terminate()
    assertEquals("Forgot the connection attempt of client first, the client left the session", endedOnUiThread())
  }
}
