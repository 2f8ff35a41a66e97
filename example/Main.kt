// The start: does the IDE host's part (through the host stand-in of stubs/), sets the program's services
// going for one controller client, then lets the client make a few calls and prints what came back.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.bePopupHostModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.TcpForwardingType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.registerBackendActionDataProviders
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.document.BackendDocumentSynchronizers
import com.jetbrains.rdserver.filters.BackendConsoleFilterHost
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.portForwarding.internal.BackendPortForwardingManager
import com.jetbrains.rdserver.requests.BackendAsyncRequestDelegate
import com.jetbrains.rdserver.requests.BackendAsyncRequestDelegates
import com.jetbrains.rdserver.requests.BackendAsyncRequestExecutor
import com.jetbrains.rdserver.requests.RequestExecutionContext
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.ui.intentions.RemoteModCommandExecutor
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.awt.Point
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.system.exitProcess

/** A client request that types text at the start of a document, and the plugin delegate that runs it. */
class TypeText(val text: String) : RdRequest()

/**
 * Registered as a BackendAsyncRequestDelegates extension below; its requestClass ties it to
 * TypeText requests, and each request edits the same DocumentImpl that is handed to the client's
 * document synchronizer under "Main.kt".
 */
class TypeTextDelegate(private val document: DocumentImpl) : BackendAsyncRequestDelegate<TypeText> {
  override val requestClass = TypeText::class.java
  override val description = "Type text"
  /**
   * Offset 0 puts the typed text before the document's existing "fun main() {}", so "// hello\n"
   * becomes the first line.
   */
  override fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: TypeText) =
    document.insertString(0, request.text)
}

/**
 * Steps run in order: the application is installed before anything asks ApplicationManager for it,
 * services and the delegate are registered before the executor's listener is created, and the
 * response listener is advised before the request is fired so that an early answer is not missed.
 */
fun main() {
  // The host: the application, a project, one controller client with its protocol.
  val app = Application().also { ApplicationManager.setApplication(it) }
  // Every project-level registration and the project session below refer to this one project.
  val project = Project("demo")
  // Registering the session with ClientSessionsManager makes this client known to the lookups that
  // follow, starting with openProject.
  val client = ClientAppSession(ClientId("client-1"), ClientType.CONTROLLER).also { ClientSessionsManager.register(it) }
  // The project session is what the console filter host is requested from and what the tool window
  // manager binds to.
  val projectSession = ClientSessionsManager.openProject(client, project)
  // Every advise and bind below is scoped to this lifetime, so terminating it at the end detaches
  // them all.
  val lifetime = LifetimeDefinition()

  // The host's registrations of the program's services and extensions.
  app.registerServiceImplementation(PortForwardingManager::class.java, BackendPortForwardingManager::class.java)
  // The getService and getInstance calls later return these backend classes only because of these
  // registrations, and the casts to the backend types depend on that.
  app.registerServiceImplementation(ModCommandExecutor::class.java, RemoteModCommandExecutor::class.java)
  project.registerServiceImplementation(ToolWindowManager::class.java, BackendServerToolWindowManager::class.java)
  registerBackendActionDataProviders(app)
  val document = DocumentImpl("fun main() {}")
  // The synchronizer is obtained per client and keeps the document under the key "Main.kt".
  BackendDocumentSynchronizers.getInstance(client).getOrCreate("Main.kt", document)
  // The application is the parent disposable, so the delegate stays registered as long as the
  // application does.
  BackendAsyncRequestDelegates.EP_NAME.point().registerExtension(TypeTextDelegate(document), app)

  // The program set going for the client, as the host does when the client connects.
  val requests = client.protocol.documentsOperationModel.requestResponseModel
  // The listener is created by hand with the client's requestResponseModel; this is what makes the
  // executor react to requests fired on that model.
  BackendAsyncRequestExecutor.MyModelListener().extensionCreated(lifetime, client, client.protocol.documentsOperationModel, requests)
  // The returned instance is not kept; asking for it only makes the project session create the
  // service.
  projectSession.getService(BackendConsoleFilterHost::class.java)
  // runBlocking waits until the job returned by bind completes, so the settings host is bound
  // before the next step.
  runBlocking { BackendRemoteSettingsHost(lifetime, project, client).bind().join() }
  (ToolWindowManager.getInstance(project) as BackendServerToolWindowManager).bind(projectSession, lifetime)
  // This cast succeeds only because PortForwardingManager was registered with
  // BackendPortForwardingManager.
  val ports = app.getService(PortForwardingManager::class.java) as BackendPortForwardingManager
  // Forwarding is switched on before any port is requested.
  ports.portForwardingEnabled.value = true

  // The client: answers the host's questions and makes a few calls.
  client.rdProtocol.portForwardingModel.askReverseForwardingConfirmation.setSync { true }
  // The port calls run on the EDT dispatcher and block main until they finish.
  runBlocking(Dispatchers.EDT) {
    val global = PortConfiguration.TcpForwarding(TcpForwardingType.GLOBAL)
    // The same port 8080 is requested twice, so the second printed result class shows how a
    // duplicate request is answered.
    repeat(2) { println("forward port 8080: " + ports.tryCreatePort(8080, setOf("web"), global, PortPresentation("web")).javaClass.simpleName) }
    // Lists the ports that carry the "web" label given to tryCreatePort.
    println("ports labelled web: " + ports.getPorts("web"))
  }

  // The queue carries the response from the signal callback to the main thread.
  val responses = LinkedBlockingQueue<RdResponses>()
  requests.responsesWithTime.advise(lifetime) { responses.add(it) }
  // One request with holder id 1, stamped with the current time in milliseconds.
  requests.requestsWithTime.fire(RdRequests(listOf(RdRequestHolder(TypeText("// hello\n"), 1)), System.currentTimeMillis()))
  // poll yields null after 10 seconds, and the safe calls then print null instead of throwing;
  // single throws if a batch holds zero or more than one response.
  val response = responses.poll(10, TimeUnit.SECONDS)?.responses?.single()
  // Only an RdSuccessResponse has a patch; any other response prints null for it.
  println("request 1 answered: ${response?.javaClass?.simpleName} with ${(response as? RdSuccessResponse)?.patch}")

  runBlocking(Dispatchers.EDT) {
    // The anchor is sized 200 by 100 so that the point (10, 10) lies inside it.
    val anchor = JPanel().apply { setSize(200, 100) }
    RdBalloon(client, RdBalloonSettings(JLabel("Build finished"), "Build")).show(RelativePoint(anchor, Point(10, 10)), Balloon.Position.above)
  }
  // Reads back the balloon settings the client's popup host model now holds.
  println("balloons the client shows: " + client.rdProtocol.bePopupHostModel.beBalloons.values.map { it.settings })

  // Terminating the lifetime ends the subscriptions, and exitProcess then stops the JVM even if
  // other threads are still running.
  lifetime.terminate()
  exitProcess(0)
}
