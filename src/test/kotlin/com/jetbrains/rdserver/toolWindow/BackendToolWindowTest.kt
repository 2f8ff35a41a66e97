/*
 * Tests the backend tool window manager and the mode provider. The first test binds
 * BackendServerToolWindowManager to a controller session, puts a BeToolWindow model into that
 * session's protocol, and then drives the resulting BackendToolWindow. It checks the model state,
 * lazy content creation, titles and the icon. The second test checks how getBackendToolWindowMode
 * chooses a mode from forced registry entries, extractor registrations, the factory type, the tool
 * window id and whether the session is a guest or a controller. tearDown terminates the lifetime,
 * removes extensions, resets the registry keys used here and unregisters all app sessions, so no
 * state carries over to the next test.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.*
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.*
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.*
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import java.awt.image.BufferedImage
import javax.swing.*

class BackendToolWindowTest {
  // This registry key holds `id=MODE` pairs separated by semicolons; tearDown resets it.
  private val FORCED = "rdserver.toolwindow.modes"
  private val project = Project("demo")
  private val disposable = Disposer.newDisposable()
  private val lifetime = LifetimeDefinition()

  // The app session is registered before the project is opened, so tearDown's unregister loop
  // finds it.
  private fun session(name: String, type: ClientType) =
    ClientSessionsManager.openProject(ClientAppSession(ClientId(name), type).also { ClientSessionsManager.register(it) }, project)

  private fun mode(id: String, session: ClientProjectSession) = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    Disposer.dispose(disposable)
    listOf(FORCED, "rdserver.guest.run.mirror", "rdserver.debugger.lux").forEach { Registry.get(it).resetToDefault() }
    ClientSessionsManager.getAppSessions().forEach { ClientSessionsManager.unregister(it) }
  }

  @Test
  fun `the manager makes a window for the client's model`() {
    val calls = mutableListOf<String>()
    val factory = object : ToolWindowFactory {
      // Each call is recorded, and the factory always reports itself as available.
      override fun shouldBeAvailable(project: Project) = true.also { calls.add("available") }
      override fun init(toolWindow: ToolWindow) { calls.add("init") }
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        calls.add("content")
        toolWindow.getContentManager().addContent(Content(JLabel(), "Files"))
      }
    }
    ToolWindowEP.EP_NAME.point().registerExtension(ToolWindowEP("Demo", factory), disposable)
    // Replacing the service implementation makes getInstance return the backend manager.
    project.registerServiceImplementation(ToolWindowManager::class.java, BackendServerToolWindowManager::class.java)
    val manager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
    val session = session("c1", ClientType.CONTROLLER)
    manager.bind(session, lifetime)
    val model = BeToolWindow(BeToolWindowTitle("Demo!"))
    // The model is stored under the same id as the registration, and its title "Demo!" later
    // becomes the stripe title.
    session.protocolModel.beToolWindowsModel.toolWindows["Demo"] = model

    // The lookup runs under the client's ClientId. Creating the window calls shouldBeAvailable and
    // init, but not createToolWindowContent.
    val window = ClientId.withClientId(session.clientId) { manager.getToolWindow("Demo") } as BackendToolWindow
    assertEquals(listOf("available", "init"), calls)

    window.show(null)
    assertTrue(model.state.valueOrNull == BeToolWindowState.Visible && window.isVisible())
    // The first getContentManager call is what triggers createToolWindowContent.
    window.getContentManager()
    assertEquals(listOf("available", "init", "content"), calls)
    // The title comes from the content's display name "Files", and the stripe title comes from the
    // model.
    assertEquals("Files" to "Demo!", window.getTitle() to window.getStripeTitle())

    window.activate(null, true, false)
    assertTrue(window.isActive())
    window.hide(null)
    // After hide, the model is Hidden and the window is neither visible nor active.
    assertFalse(model.state.valueOrNull != BeToolWindowState.Hidden || window.isVisible() || window.isActive())

    window.show(null)
    // setAvailable(false) also hides a window that is shown.
    window.setAvailable(false)
    assertFalse(window.isVisible() || window.isAvailable())

    window.setIcon(ImageIcon(BufferedImage(13, 7, 2)))
    // The icon model keeps the image's 13 by 7 size.
    val icon = window.getIconModel()!!
    assertEquals(13 to 7, icon.width to icon.height)
  }

  @Test
  fun `modes come from the registry, extractors, factory, id and role`() {
    val warnings = mutableListOf<Throwable?>()
    // Throwables from WARN records are collected, and the listener is removed when the lifetime
    // ends.
    val listener: (Logger.Record) -> Unit = { if (it.level == Logger.Level.WARN) warnings += it.throwable }
    Logger.listeners.add(listener)
    lifetime.onTermination { Logger.listeners.remove(listener) }
    val controller = session("controller", ClientType.CONTROLLER)
    val guest = session("guest", ClientType.GUEST)
    // `Shared` is registered as DISABLE and `Legacy` as UNSUPPORTED.
    listOf("Shared" to DISABLE, "Legacy" to UNSUPPORTED).forEach { (id, m) -> ToolWindowExtractorEP.EP_NAME.point().registerExtension(ToolWindowExtractorEP(id, m), disposable) }
    // This extractor offers FALLBACK only for `Shared` and only to guest sessions.
    ToolWindowViewModelExtractor.EP_NAME.point().registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = FALLBACK
      override fun isApplicable(toolWindowId: String, session: ClientProjectSession) = toolWindowId == "Shared" && session.isGuest
    }, disposable)
    ToolWindowEP.EP_NAME.point().registerExtension(ToolWindowEP("Model", object : ViewModelToolWindowFactory {
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
    }), disposable)
    // Spaces around `=` are accepted, so `Shared = MIRROR` forces MIRROR. `NOPE` is not a mode, so
    // `Run` keeps its own mode and exactly one IllegalArgumentException is logged as a warning.
    Registry.get(FORCED).setValue("Shared = MIRROR;Run=NOPE")
    assertEquals(MIRROR, mode("Shared", guest))
    assertEquals(UNSUPPORTED, mode("Run", guest))
    assertTrue(warnings.single() is IllegalArgumentException)
    Registry.get(FORCED).resetToDefault()

      // For the guest without forced entries: the extractor gives `Shared` FALLBACK over its
      // DISABLE registration, the ViewModelToolWindowFactory gives `Model` PER_CLIENT, `Legacy`
      // keeps UNSUPPORTED, and `Structure` is PER_CLIENT.
      assertEquals(listOf(FALLBACK, PER_CLIENT, UNSUPPORTED, PER_CLIENT), listOf("Shared", "Model", "Legacy", "Structure").map { mode(it, guest) })
      // The controller gets different answers: `Legacy` is DISABLE, `Debug` is FALLBACK, and the
      // unregistered `Other` is PROJECTOR_STEALING.
      assertEquals(listOf(DISABLE, PER_CLIENT, FALLBACK, PROJECTOR_STEALING), listOf("Legacy", "Project", "Debug", "Other").map { mode(it, controller) })
      // These two flags switch `Debug` for the controller to PROJECTOR_STEALING and `Run` for the
      // guest to MIRROR.
      Registry.get("rdserver.debugger.lux").setValue(true)
      Registry.get("rdserver.guest.run.mirror").setValue(true)
      assertEquals(PROJECTOR_STEALING, mode("Debug", controller))
      assertEquals(MIRROR, mode("Run", guest))
      // A null id gives DISABLE.
      assertEquals(DISABLE, BackendToolWindowModeProvider.getBackendToolWindowMode(null, guest))

    assertEquals(listOf(true, true, false), listOf("Structure", "Problems View", "Run").map { BackendToolWindowModeProvider.isSafeToolWindow(it) })
    assertTrue(BackendToolWindowModeProvider.getSupportedToolWindowsList().endsWith("Debug, Terminal"))
    // The platform prefix changes the tail of the supported list, so it is cleared right after the
    // check.
    System.setProperty("idea.platform.prefix", "CLion")
    assertTrue(BackendToolWindowModeProvider.getSupportedToolWindowsList().endsWith("Run, Debug"))
    System.clearProperty("idea.platform.prefix")
  }
}
