// Stand-in for the IDE host's message boxes (com.intellij.openapi.ui.Messages): records each message it
// would show to the host user, in order, instead of opening a dialog.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

object Messages {
  class Shown(val project: Project?, val message: String, val title: String, val icon: Icon?)

  private class MarkIcon(private val name: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = g.drawString("!", x + 6, y + 12)
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = name
  }

  private val errorIcon: Icon = MarkIcon("error")
  val shown = CopyOnWriteArrayList<Shown>()

  @JvmStatic fun getErrorIcon(): Icon = errorIcon
  @JvmStatic fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
    shown.add(Shown(project, message, title, icon))
  }
}
