/*
 * Registers a grouped application page "editor.font", backed by the shared `font` Page, and an
 * ungrouped project page "keymap", and binds a BackendRemoteSettingsHost for a session of a given
 * client type. For a controller, the session lists groups, serves a page's content as a BeControl
 * once the client sets a content component, drives the page's isModified, reset and apply from
 * client signals, reports apply failures as a message, applies and disposes on a session-wide
 * apply, and after a plugin unload is replaced by a new session once the client allows disposal.
 * An unknown page id is logged and shown as a label; a guest gets an empty session.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.*
import com.intellij.openapi.client.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import javax.swing.*

class BackendRemoteSettingsHostTest {
  // Records each reset, apply and disposal in order; apply throws `failure` when set, after
  // recording.
  private class Page(override val displayName: String) : Configurable {
    var modified = false
    var failure: ConfigurationException? = null
    val calls = mutableListOf<String>()
    override fun createComponent() = JPanel().apply { add(JLabel("Size")) }
    override fun isModified() = modified
    override fun apply() { calls.add("apply"); failure?.let { throw it } }
    override fun reset() { calls.add("reset") }
    override fun disposeUIResources() { calls.add("dispose") }
  }

  private val disposable = Disposer.newDisposable()
  private val lifetime = LifetimeDefinition()
  private val project = Project("demo")
  private val font = Page("Font")

  private fun bindHost(type: ClientType): RemoteSettingsModel {
    val session = ClientAppSession(ClientId("client-$type"), type)
    // join waits for binding to finish, so the model is filled before it is read.
    runBlocking { BackendRemoteSettingsHost(lifetime, project, session).bind().join() }
    return session.rdProtocol.remoteSettingsModel
  }

  init {
    // The factory returns the same `font` instance each time, so the test can set its state and
    // read its calls.
    Configurable.APPLICATION_CONFIGURABLE.point().registerExtension(ConfigurableEP("editor.font", "Font", "editor") { font }, disposable)
    Configurable.PROJECT_CONFIGURABLE.point().registerExtension(ConfigurableEP("keymap", "Keymap", null) { Page("Keymap") }, disposable)
  }

  @AfterEach
  fun tearDown() { lifetime.terminate(); Disposer.dispose(disposable) }

  @Test
  fun `a controller's session serves the host's pages`() {
    val sessions = bindHost(ClientType.CONTROLLER).remoteSettingsSessions
    val key = RemoteSettingsSessionKey(RdProjectId("demo"))
    val remote = sessions[key]!!
    // keymap has no group, so it is listed under "other".
    assertEquals(listOf(ConfigurableGroupInfo("editor", listOf("editor.font")), ConfigurableGroupInfo("other", listOf("keymap"))), remote.groupInfos)

    val page = ConfigurableModel().also { remote.configurablesModels["editor.font"] = it }
    page.contentComponent.set(ConfigurableComponent())
    assertTrue(page.contentComponent.value!!.content.value is BeControlConfigurableComponentContent)
    font.modified = true
    // These signals add one reset and one apply; the first reset in the expected list was already
    // recorded before them.
    listOf(page.checkIsModified, page.reset, page.apply).forEach { it.fire(Unit) }
    assertTrue(page.isModified.value)
    assertEquals(listOf("reset", "reset", "apply"), font.calls)

    font.failure = ConfigurationException("Size must be positive")
    page.apply.fire(Unit)
    // The dialog wraps the page's display name and the exception's message in HTML.
    assertEquals("<html>Cannot apply the settings of 'Font':<br/>Size must be positive</html>", Messages.shown.last().message)

    font.failure = null
    remote.apply.fire(Unit)
    // A session-wide apply applies the page and then releases its UI resources.
    assertEquals(listOf("apply", "dispose"), font.calls.takeLast(2))

    // Unloading a plugin marks the open session for disposal rather than dropping it at once.
    com.intellij.util.application.messageBus.syncPublisher(DynamicPluginListener.TOPIC).pluginUnloaded(object : IdeaPluginDescriptor { override val pluginId = "p"; override val name = "P" }, false)
    SwingUtilities.invokeAndWait {}
    assertTrue(remote.plannedToDispose.value)
    // The client's consent; the host then puts a new session under the same key, polled for up to
    // 5 seconds.
    remote.canBeDisposed.set(true)
    val deadline = System.currentTimeMillis() + 5000
    while (sessions[key] === remote && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // The new session again lists both configurables.
    assertEquals(2, sessions[key]!!.configurablesInfos.size)
  }

  @Test
  fun `an unknown page is logged and shown as a label, a guest gets an empty session`() {
    val errors = mutableListOf<String>()
    val listener: (Logger.Record) -> Unit = { if (it.level == Logger.Level.ERROR) errors.add(it.message) }
    Logger.listeners.add(listener)
    // Removed when tearDown terminates the lifetime.
    lifetime.onTermination { Logger.listeners.remove(listener) }
    val remote = bindHost(ClientType.CONTROLLER).remoteSettingsSessions.values.single()
    val page = ConfigurableModel().also { remote.configurablesModels["nope"] = it }
    page.contentComponent.set(ConfigurableComponent())
    val label = (page.contentComponent.value!!.content.value as BeControlConfigurableComponentContent).control as BeLabel
    assertEquals(listOf("Settings page 'nope' is not available on the host"), errors)
    // The label shows the same text that was logged.
    assertEquals(errors.single(), label.text.value)
    val guest = bindHost(ClientType.GUEST).remoteSettingsSessions.values.single()
    // A guest session lists neither pages nor groups.
    assertTrue(guest.configurablesInfos.isEmpty() && guest.groupInfos.isEmpty())
  }
}
