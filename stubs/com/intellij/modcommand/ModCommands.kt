// Stand-in for the IDE host's mod commands (com.intellij.modcommand): what an intention or quick fix asks
// to be done, and the executor that does it.
package com.intellij.modcommand

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

sealed interface ModCommand {
  companion object {
    @JvmStatic fun error(message: String): ModCommand = ModDisplayMessage(message, ModDisplayMessage.MessageKind.ERROR)
    @JvmStatic fun nop(): ModCommand = ModNothing
  }
}

data class ModCopyToClipboard(val content: String) : ModCommand
data class ModOpenUrl(val url: String) : ModCommand
data class ModStartTemplate(val offset: Int, val templateText: String) : ModCommand
data class ModCreateFile(val path: String, val text: String) : ModCommand
data class ModDeleteFile(val path: String) : ModCommand
data class ModUpdateFileText(val document: Document, val oldText: String, val newText: String) : ModCommand
data class ModUpdateReferences(val oldName: String, val newName: String) : ModCommand
data class ModNavigate(val offset: Int) : ModCommand
data class ModHighlight(val ranges: List<TextRange>) : ModCommand
data class ModDisplayMessage(val messageText: String, val kind: MessageKind) : ModCommand {
  enum class MessageKind { INFORMATION, ERROR }
}
data class ModStartRename(val offset: Int, val nameSuggestions: List<String>) : ModCommand
data class ModChooseAction(val title: String, val actions: List<String>) : ModCommand
data object ModNothing : ModCommand
/** Asks the user to pick members; [nextCommand] does the work for the picked ones. */
data class ModChooseMember(val title: String, val elements: List<String>, val defaultSelection: List<String>,
                           val nextCommand: (List<String>) -> ModCommand) : ModCommand
/** Shows conflicts; [nextStep] runs if the user goes on. */
data class ModShowConflicts(val conflicts: Map<String, List<String>>, val nextStep: ModCommand) : ModCommand
data class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
  fun commands(): List<ModCommand> = commands
}
/** Changes IDE options (by their ids). */
data class ModUpdateSystemOptions(val options: List<ModifiedOption>) : ModCommand {
  data class ModifiedOption(val bindId: String, val oldValue: Any?, val newValue: Any?)
}

class ActionContext(val project: Project?, val offset: Int = 0)

interface ModCommandExecutor {
  fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?)
  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

  interface BatchExecutionResult {
    val message: String? get() = null
  }
  enum class Result : BatchExecutionResult { SUCCESS, NOTHING, CONFLICTS, ABORT }
  data class Error(override val message: String) : BatchExecutionResult

  companion object {
    /** The host's executor (the service it registered). */
    @JvmStatic fun getInstance(): ModCommandExecutor = ApplicationManager.getApplication().getService(ModCommandExecutor::class.java)
  }
}
