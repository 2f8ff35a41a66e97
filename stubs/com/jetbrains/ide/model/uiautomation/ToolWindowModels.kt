// Stand-in for the generated tool window models (com.jetbrains.ide.model.uiautomation): the client's tool
// windows of a project, by id, each with its position, title and shown state.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.ProjectModel
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeToolWindowState { Hidden, Visible, Active }
enum class BeToolWindowPosition { Left, Right, Bottom, Top }

class BeToolWindowTitle(text: String) {
  val text = Property(text)
}

class BeToolWindow(
  val title: BeToolWindowTitle,
  val position: BeToolWindowPosition = BeToolWindowPosition.Left,
  val canCloseContents: Boolean = false,
  val sideTool: Boolean = false,
) {
  val state = OptProperty<BeToolWindowState>()
}

class BeToolWindowsModel {
  val toolWindows = ViewableMap<String, BeToolWindow>()
}

val ProjectModel.beToolWindowsModel: BeToolWindowsModel get() = getOrCreateExtension(BeToolWindowsModel::class) { BeToolWindowsModel() }
