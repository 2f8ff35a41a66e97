// Stand-in for the IDE host's message dialogs (com.intellij.openapi.ui): a yes/no question to the host user,
// shown as a Swing dialog, or answered by the test dialog the host's test mode set.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.JOptionPane

/** Answers dialogs in test mode: returns [YES] or [NO] for the dialog's message. */
fun interface TestDialog {
  fun show(message: String): Int

  companion object {
    const val YES = 0
    const val NO = 1
  }
}

object TestDialogManager {
  @Volatile private var testDialog: TestDialog? = null

  /** Sets the dialog answerer (null: real dialogs); returns the previous one. */
  @JvmStatic fun setTestDialog(dialog: TestDialog?): TestDialog? = testDialog.also { testDialog = dialog }
  @JvmStatic fun getTestDialog(): TestDialog? = testDialog
}

class MessageDialogBuilder private constructor(private val title: String, private val message: String) {
  /** Asks on the UI thread; true when the user answers yes. */
  fun ask(project: Project?): Boolean {
    TestDialogManager.getTestDialog()?.let { return it.show(message) == TestDialog.YES }
    return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
  }

  companion object {
    @JvmStatic fun yesNo(title: String, message: String): MessageDialogBuilder = MessageDialogBuilder(title, message)
  }
}
