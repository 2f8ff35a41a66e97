package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.remoteDev.tracing.RequestTelemetryData
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.util.lifetime.Lifetime

internal val logger: Logger = Logger.getInstance("#com.jetbrains.rdserver.requests")

/** The patch engine of the client's session: what the backend changes for the client is gathered in its sessions. */
fun getEngine(session: ClientAppSession): PatchEngine = session.getService(RdPatchEngine::class.java)

internal fun RdRequestHolder.debugString(): String = "${request::class.simpleName}#$requestId"

/** What the requests of one batch run with; [lifetime] ends when the batch is done. */
class RequestExecutionContext(
  val appSession: ClientAppSession,
  val requestTelemetryData: RequestTelemetryData,
  val lifetime: Lifetime,
)

/** Executes one kind of client request ([requestClass]), recording its changes in the change scope. */
interface BackendAsyncRequestDelegate<T : RdRequest> {
  val requestClass: Class<T>
  val description: String
  fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: T)
}

/** The request delegates that the host and plugins register. */
object BackendAsyncRequestDelegates {
  val EP_NAME: ExtensionPointName<BackendAsyncRequestDelegate<*>> = ExtensionPointName.create("com.jetbrains.rdserver.asyncRequestDelegate")

  @Suppress("UNCHECKED_CAST")
  fun getDelegate(request: RdRequest): BackendAsyncRequestDelegate<RdRequest>? =
    EP_NAME.extensionList.firstOrNull { it.requestClass.isInstance(request) } as BackendAsyncRequestDelegate<RdRequest>?
}

/** Hears each client operation (a request or a batch of them) start and end. */
interface BackendClientOperationListener {
  fun beforeClientOperation(session: ClientAppSession, debugString: String) {}
  fun afterClientOperation(session: ClientAppSession, debugString: String) {}

  companion object {
    @JvmField val TOPIC: Topic<BackendClientOperationListener> = Topic.create("BackendClientOperationListener", BackendClientOperationListener::class.java)
  }
}

/** Hears a batch of requests start executing; [lifetime] ends when the batch is done. */
interface BackendRequestsListener {
  fun requestExecuted(session: ClientAppSession, lifetime: Lifetime)

  companion object {
    @JvmField val TOPIC: Topic<BackendRequestsListener> = Topic.create("BackendRequestsListener", BackendRequestsListener::class.java)
  }
}
