package com.jetbrains.rdserver.session

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.permissions.Wire
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.connection.ConnectionAttempt
import com.jetbrains.rdserver.connection.SessionState
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * The host side of the client sessions: decides whether a connecting client may join.
 * Clients already in the session come back without asking; a session with a password wants it first;
 * beyond [guestLimit] guests nobody joins; otherwise the host user is asked.
 */
class ServerSession(private val project: Project? = null, var guestLimit: Int = 5) {
  private val log = logger<ServerSession>()

  /** Set while the host protects the session with a password that the clients must give first. */
  @Volatile var passwordRequired: Boolean = false

  /** The clients let into the session, by client id, until their connection attempt ends. */
  private val joined = ConcurrentHashMap<String, ClientConnection>()

  fun askForConfirmationIfNeeded(clientId: String, connection: ClientConnection, wire: Wire, stateFuture: CompletableFuture<SessionState>) {
    val state = when {
      joined.containsKey(clientId) -> SessionState.Accepted.also { joined[clientId] = connection }
      passwordRequired -> SessionState.PasswordRequired
      joined.size >= guestLimit -> SessionState.GuestLimit
      else -> null
    }
    if (state != null) {
      log.info("Client $clientId (wire ${wire.name}): $state")
      stateFuture.complete(state)
      return
    }
    application.invokeLater {
      val title = SplitBackendBundle.message("connection.confirmation.title")
      val message = SplitBackendBundle.message("connection.confirmation.message", clientId)
      val allowed = MessageDialogBuilder.yesNo(title, message).ask(project)
      if (allowed) joined[clientId] = connection
      log.info("Client $clientId (wire ${wire.name}): " + if (allowed) "accepted by the host" else "declined by the host")
      stateFuture.complete(if (allowed) SessionState.Accepted else SessionState.Declined)
    }
  }

  /** The connection attempt has ended: its client leaves the session. */
  fun notify(attempt: ConnectionAttempt) {
    val left = joined.remove(attempt.clientId, attempt.connection)
    log.info("Forgot the connection attempt of client ${attempt.clientId}" + if (left) ", the client left the session" else "")
  }
}
