package com.jetbrains.rdserver.session

/** A client's connection to the host: which client, and which session of the host it joins. */
class ClientConnection(val clientId: String, val sessionId: String) {
  override fun toString() = "ClientConnection($clientId, $sessionId)"
}
