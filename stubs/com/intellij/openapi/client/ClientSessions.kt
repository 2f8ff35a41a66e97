// Stand-in for the IDE host's client sessions (com.intellij.openapi.client): one app session per
// connected client (the host user's own is local), one project session per client and open project.
// Each remote session carries the rd protocol of its client's connection.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientType { LOCAL, CONTROLLER, GUEST, GUEST_READ_ONLY }

open class ClientSession(val clientId: ClientId, val type: ClientType) : ComponentManager() {
  val isLocal: Boolean get() = type == ClientType.LOCAL
  val isController: Boolean get() = type == ClientType.CONTROLLER
  val isGuest: Boolean get() = type == ClientType.GUEST || type == ClientType.GUEST_READ_ONLY
  val isRemote: Boolean get() = !isLocal
  val name: String get() = clientId.value
}

open class ClientAppSession(clientId: ClientId, type: ClientType, val rdProtocol: IProtocol = Protocol(clientId.value)) :
  ClientSession(clientId, type) {
  val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()
  fun getProjectSessions(): List<ClientProjectSession> = projectSessions.toList()
  /** The host plans to dispose the session (a client asked to), once the client side allows it. */
  val plannedToDispose = Property(false)
  val canBeDisposed = Property(false)
  override fun constructorArguments(): List<Any> = super.constructorArguments()
  override fun toString() = "ClientAppSession($clientId, $type)"
}

open class ClientProjectSession(val project: Project, val appSession: ClientAppSession) : ClientSession(appSession.clientId, appSession.type) {
  override fun constructorArguments(): List<Any> = listOf(this, project, appSession, coroutineScope)
  override fun toString() = "ClientProjectSession(${project.getName()}, $clientId)"
}

object ClientSessionsManager {
  private val appSessions = CopyOnWriteArrayList<ClientAppSession>()

  /** The host's side: a client connected (or left). */
  fun register(session: ClientAppSession) { appSessions.add(session) }
  fun unregister(session: ClientAppSession) { appSessions.remove(session); session.projectSessions.clear() }
  fun openProject(session: ClientAppSession, project: Project): ClientProjectSession =
    ClientProjectSession(project, session).also { session.projectSessions.add(it) }

  @JvmStatic fun getAppSession(clientId: ClientId): ClientAppSession? = appSessions.firstOrNull { it.clientId == clientId }
  @JvmStatic fun getAppSessions(): List<ClientAppSession> = appSessions.toList()
  @JvmStatic fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
    getAppSession(clientId)?.projectSessions?.firstOrNull { it.project == project }
  @JvmStatic fun getProjectSessions(project: Project): List<ClientProjectSession> = appSessions.mapNotNull { getProjectSession(project, it.clientId) }
}
