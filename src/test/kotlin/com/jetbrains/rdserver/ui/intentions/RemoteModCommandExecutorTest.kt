/*
 * Tests RemoteModCommandExecutor installed as the application's ModCommandExecutor. Under a
 * guest's ClientId, batch execution refuses commands that change registry options, including
 * composites that contain one, while a plain text update still runs. Interactive dialogs are
 * refused in an editor opened for the guest unless a registry flag allows them. `performed`
 * records each command that is shown or refused. Without a guest ClientId, every command runs.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.*
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RemoteModCommandExecutorTest {
  /**
   * The guest is registered so its ClientId resolves to a guest session; tearDown unregisters it
   * and resets the option.
   */
  private val guest = ClientAppSession(ClientId("mod-guest"), ClientType.GUEST).also { ClientSessionsManager.register(it) }
  /**
   * A new Application is installed globally, and the executor is obtained as its service.
   */
  private val executor = Application().also { ApplicationManager.setApplication(it) }.run {
    registerServiceImplementation(ModCommandExecutor::class.java, RemoteModCommandExecutor::class.java)
    getService(ModCommandExecutor::class.java) as RemoteModCommandExecutor
  }
  private val context = ActionContext(null)
  private val document = DocumentImpl("old")
  /**
   * Executing these options sets `mod.test.option` to true, as the host test shows.
   */
  private val options = ModUpdateSystemOptions(listOf(ModUpdateSystemOptions.ModifiedOption("mod.test.option", false, true)))
  /**
   * This is the error command recorded in place of a refused dialog.
   */
  private val refused = ModCommand.error(SplitBackendBundle.message("remote.modcommand.disabled"))
  private val dialog = ModShowConflicts(mapOf("a" to listOf("b")), ModNothing)

  @AfterEach fun tearDown() { ClientSessionsManager.unregister(guest); Registry.get("mod.test.option").resetToDefault() }

  /**
   * Runs `action` with the guest's ClientId as the current one.
   */
  private fun <T> asGuest(action: () -> T) = ClientId.withClientId(guest.clientId, action)

  @Test fun `a guest's batch keeps options, runs text updates`() {
    // The guest's options command comes back as an Error mentioning guests, and the registry value
    // stays false.
    val result = asGuest { executor.executeInBatch(context, options) }
    assertTrue(result is ModCommandExecutor.Error && result.message!!.contains("guests"))
    assertFalse(Registry.`is`("mod.test.option"))
    // The whole composite is refused, so even the text update inside it is not applied and the
    // text stays "old".
    asGuest { executor.executeInBatch(context, ModCompositeCommand(listOf(ModUpdateFileText(document, "old", "new"), options))) }
    assertEquals("old", document.text)
    assertEquals(ModCommandExecutor.Result.SUCCESS, asGuest { executor.executeInBatch(context, ModUpdateFileText(document, "old", "new")) })
    assertEquals("new", document.text)
  }

  @Test fun `dialogs are refused to guests unless the registry allows them`() {
    // The editor is registered as opened by the guest, which makes the dialog a guest's dialog.
    val editor = EditorImpl(document).also { ClientEditorManager.editorOpened(it, guest.clientId) }
    executor.executeInteractively(context, dialog, editor)
    assertEquals(listOf(refused), executor.performed)
    // An editor not opened for the guest shows the dialog, adding the first `dialog` entry.
    executor.executeInteractively(context, dialog, EditorImpl(document))
    Registry.get("rdct.modcommand.guest.dialogs.allowed").setValue(true)
    // The flag is reset in `finally` so a failure here cannot leave dialogs allowed for other
    // tests.
    try { executor.executeInteractively(context, dialog, editor) }
    finally { Registry.get("rdct.modcommand.guest.dialogs.allowed").resetToDefault() }
    assertEquals(listOf(refused, dialog, dialog), executor.performed)
  }

  @Test fun `the host user runs every command`() {
    assertEquals(ModCommandExecutor.Result.SUCCESS, executor.executeInBatch(context, options))
    assertTrue(Registry.`is`("mod.test.option"))
  }
}
