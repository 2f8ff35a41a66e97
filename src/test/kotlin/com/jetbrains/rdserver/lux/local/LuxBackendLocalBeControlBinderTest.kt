/*
 * Checks LuxBackendLocalBeControlBinder: accept answers ACCEPT_SKIP_SUBTREE for editor content
 * components, console views and JCEF browser panels, and DO_NOT_ACCEPT for plain panels,
 * components marked forbidden, diff editors, editors in modal dialogs or dialogs they own, editors
 * in an extra scroll pane and editors in the settings host window. bind returns the editor's
 * scroll pane as host with a BeEditor holding its text, suppresses painting of bound editors while
 * the lifetime lives, and returns null with one logged error when the adapter has no session.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.*
import com.intellij.openapi.util.Disposer
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.ide.model.uiautomation.BeEditor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior.*
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import java.awt.Window
import javax.swing.*

class LuxBackendLocalBeControlBinderTest {
  private val session = ClientAppSession(ClientId("guest"), ClientType.GUEST)
  private val disposable = Disposer.newDisposable()
  private val binder = LuxBackendLocalBeControlBinder()

  @AfterEach fun tearDown() { Disposer.dispose(disposable) }

  // Every adapter is tied to `disposable`, which tearDown disposes after each test.
  private fun adapter(window: Window = JFrame(), session: ClientAppSession? = this.session) =
    LuxComponentAdapter(window, session, disposable)

  private fun refused(c: JComponent, a: LuxComponentAdapter) = assertEquals(DO_NOT_ACCEPT, binder.accept(c, a))

  private fun editor(kind: EditorKind = EditorKind.MAIN_EDITOR) = EditorImpl(DocumentImpl("text"), editorKind = kind)

  @Test fun `binds editors, consoles and browser panels`() {
    val adapter = adapter()
    val editor = editor()
    val console = LanguageConsoleImpl()
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(editor.contentComponent, adapter))
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(ConsoleViewImpl(), adapter))
    assertEquals(ACCEPT_SKIP_SUBTREE, binder.accept(JBCefBrowser.MyPanel(), adapter))
    refused(JPanel(), adapter)

    val lifetime = LifetimeDefinition()
    val info = binder.bind(lifetime, editor.contentComponent, adapter)!!
    // The host component is the scroll pane around the editor, not the content component passed
    // in.
    assertSame(editor.scrollPane, info.hostComponent)
    assertEquals("text", (info.control.control as BeEditor).text.value)
    assertTrue(binder.bind(lifetime, console, adapter) != null)
    assertTrue(editor.isPaintingSuppressed)
    // Binding a language console suppresses painting in both console.editor and consoleEditor.
    assertTrue((console.editor as EditorImpl).isPaintingSuppressed && console.consoleEditor.isPaintingSuppressed)
    lifetime.terminate()
    // Terminating the lifetime lifts the suppression on every bound editor.
    assertFalse(editor.isPaintingSuppressed || console.consoleEditor.isPaintingSuppressed)
  }

  @Test fun `refuses forbidden, diff, modal, settings and scrolled editors`() {
    val frame = JFrame()
    refused(editor().also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }.contentComponent, adapter(frame))
    refused(ConsoleViewImpl().also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }, adapter(frame))
    refused(editor(EditorKind.DIFF).contentComponent, adapter(frame))
    refused(editor().contentComponent, adapter(JDialog(frame, true)))
    // The inner dialog is not modal but is owned by a modal one, and its editors are still
    // refused.
    refused(editor().contentComponent, adapter(JDialog(JDialog(frame, true))))
    // Wrapping the editor's component in an extra JScrollPane is enough for a refusal.
    refused(editor().also { JScrollPane(it.component) }.contentComponent, adapter(frame))
    // Marks the frame's root pane as the settings host window, so even an ordinary editor there is
    // refused.
    frame.rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, true)
    refused(editor().contentComponent, adapter(frame))
  }

  @Test fun `an adapter without a session binds nothing`() {
    val errors = ArrayList<String>()
    val listener: (Logger.Record) -> Unit = { if (it.level == Logger.Level.ERROR) errors.add(it.message) }
    Logger.listeners.add(listener)
    try {
      assertEquals(null, binder.bind(LifetimeDefinition(), editor().contentComponent, adapter(session = null)))
      // Exactly one error is logged when bind gives up for lack of a session.
      assertEquals(1, errors.size)
    } finally {
      Logger.listeners.remove(listener)
    }
  }
}
