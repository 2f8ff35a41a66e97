// Stand-in for the IDE host's mod command executor (com.intellij.lang.impl.modcommand): does the plain work
// of each command; what has no other trace here (messages, dialogs, clipboard...) is kept in [performed].
package com.intellij.lang.impl.modcommand

import com.intellij.modcommand.*
import com.intellij.modcommand.ModCommandExecutor.BatchExecutionResult
import com.intellij.modcommand.ModCommandExecutor.Result
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import java.util.concurrent.CopyOnWriteArrayList

open class ModCommandExecutorImpl : ModCommandExecutor {
  val performed = CopyOnWriteArrayList<ModCommand>()

  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    perform(command, editor, batch = false)
  }

  override fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult = perform(command, null, batch = true)

  /**
   * Members and conflicts are never asked about: a member choice always takes its default
   * selection and conflicts always go on to the next step, where the host shows a chooser or
   * dialog when run interactively.
   */
  private fun perform(command: ModCommand, editor: Editor?, batch: Boolean): BatchExecutionResult = when (command) {
    is ModNothing -> Result.NOTHING
    is ModCompositeCommand -> command.commands().map { perform(it, editor, batch) }.firstOrNull { it != Result.SUCCESS && it != Result.NOTHING } ?: Result.SUCCESS
    is ModUpdateFileText -> if (command.document.text != command.oldText) Result.CONFLICTS else { command.document.setText(command.newText); Result.SUCCESS }
    is ModUpdateSystemOptions -> { command.options.forEach { Registry.get(it.bindId).setValue(it.newValue.toString()) }; Result.SUCCESS }
    is ModNavigate -> { editor?.caretModel?.moveToOffset(command.offset); Result.SUCCESS }
    is ModDisplayMessage -> {
      performed.add(command)
      if (batch && command.kind == ModDisplayMessage.MessageKind.ERROR) ModCommandExecutor.Error(command.messageText) else Result.SUCCESS
    }
    is ModChooseMember -> { performed.add(command); perform(command.nextCommand(command.defaultSelection), editor, batch) }
    is ModShowConflicts -> { performed.add(command); perform(command.nextStep, editor, batch) }
    else -> { performed.add(command); Result.SUCCESS }
  }
}
