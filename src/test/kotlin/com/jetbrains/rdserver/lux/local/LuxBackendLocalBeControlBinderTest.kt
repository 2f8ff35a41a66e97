package com.jetbrains.rdserver.lux.local

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.ide.model.uiautomation.BeEditor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Window
import javax.swing.*

class LuxBackendLocalBeControlBinderTest {
  private val session = ClientAppSession(ClientId("guest"), ClientType.GUEST)
  private val disposable = Disposer.newDisposable()
  private val windows = ArrayList<Window>()
  private val binder = LuxBackendLocalBeControlBinder()

  @AfterEach fun tearDown() { Disposer.dispose(disposable); windows.forEach { it.dispose() } }

  private fun adapter(window: Window = JFrame(), session: ClientAppSession? = this.session) =
    LuxComponentAdapter(window.also { windows.add(it) }, session, disposable)

  private fun editor(kind: EditorKind = EditorKind.MAIN_EDITOR) = EditorImpl(DocumentImpl("text"), editorKind = kind)

  @Test fun `binds editors, consoles and browser panels`() {
    val adapter = adapter()
    val editor = editor()
    val console = LanguageConsoleImpl()
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(editor.contentComponent, adapter))
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(ConsoleViewImpl(), adapter))
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(JBCefBrowser.MyPanel(), adapter))
    assertEquals(DO_NOT_ACCEPT, binder.accept(JPanel(), adapter))

    val lifetime = LifetimeDefinition()
    val info = binder.bind(lifetime, editor.contentComponent, adapter)!!
    assertSame(editor.scrollPane, info.hostComponent)
    assertEquals("text", (info.control.control as BeEditor).text.value)
    assertNotNull(binder.bind(lifetime, console, adapter))
    assertTrue(editor.isPaintingSuppressed)
    assertTrue((console.editor as EditorImpl).isPaintingSuppressed && console.consoleEditor.isPaintingSuppressed)
    lifetime.terminate()
    assertFalse(editor.isPaintingSuppressed || console.consoleEditor.isPaintingSuppressed)
  }

  @Test fun `refuses forbidden, diff, modal, settings and scrolled editors`() {
    val frame = JFrame()
    val forbidden = editor().also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }
    val forbiddenConsole = ConsoleViewImpl().also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }
    assertEquals(DO_NOT_ACCEPT, binder.accept(forbidden.contentComponent, adapter(frame)))
    assertEquals(DO_NOT_ACCEPT, binder.accept(forbiddenConsole, adapter(frame)))
    assertEquals(DO_NOT_ACCEPT, binder.accept(editor(EditorKind.DIFF).contentComponent, adapter(frame)))
    assertEquals(DO_NOT_ACCEPT, binder.accept(editor().contentComponent, adapter(JDialog(frame, true))))
    assertEquals(DO_NOT_ACCEPT, binder.accept(editor().contentComponent, adapter(JDialog(JDialog(frame, true)))))
    val scrolled = editor().also { JScrollPane(it.component) }
    assertEquals(DO_NOT_ACCEPT, binder.accept(scrolled.contentComponent, adapter(frame)))
    frame.rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, true)
    assertEquals(DO_NOT_ACCEPT, binder.accept(editor().contentComponent, adapter(frame)))
  }

  @Test fun `an adapter without a session binds nothing`() {
    val errors = ArrayList<String>()
    val listener: (Logger.Record) -> Unit = { if (it.level == Logger.Level.ERROR) errors.add(it.message) }
    Logger.listeners.add(listener)
    try {
      assertNull(binder.bind(LifetimeDefinition(), editor().contentComponent, adapter(session = null)))
      assertEquals(1, errors.size)
    } finally {
      Logger.listeners.remove(listener)
    }
  }
}
