// Stand-in for the generated UI automation models (com.jetbrains.ide.model.uiautomation): the control
// tree the client shows, each control with reactive properties.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

enum class ControlVisibility { Visible, Hidden, Collapsed }
enum class ValidationStates { validationPassed, validationWarning, validationError }
enum class ValidationStyle { Border, InnerBorder, Tooltip }
enum class BeScrollSettings { NONE, AUTOSCROLL_TO_SELECTION }
enum class BeOrientation { Vertical, Horizontal }

data class ValidationResult(val state: ValidationStates, val message: String? = null)
data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)
data class BeSize(val width: Int, val height: Int)

abstract class BeBorder
class BeEmptyBorder : BeBorder()
data class BeTitledBorder(val title: String, val indent: Int, val outsideMargin: BeMargin) : BeBorder()

/** A text run; the foreground is an RGB value, null for the client's default. */
data class RichTextPart(val text: String, val foreground: Int? = null)
data class RichText(val parts: List<RichTextPart>)

abstract class BeControl {
  val controlId = Property("")
  val dataId = OptProperty<Any>()
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(false)
  val tooltip = Property<String?>(null)
  val margin = Property<BeMargin?>(null)
  val border = Property<BeBorder?>(null)
  val preferredSize = Property<BeSize?>(null)
  val maxSize = Property<BeSize?>(null)
  val minSize = Property<BeSize?>(null)
  val validationResult = Property(ValidationResult(ValidationStates.validationPassed))
  val validationStyle = Property(ValidationStyle.Border)
}

abstract class BeAbstractText : BeControl() {
  /** Index of the mnemonic character in the text, -1 for none. */
  val shortcutIndex = Property(-1)
}

class BeLabel(val multiline: Boolean) : BeAbstractText() {
  val text = Property("")
}

class BeRichText : BeAbstractText() {
  val text = Property(RichText(emptyList()))
}

class BeTextBox : BeControl() {
  val text = Property("")
}

/** An editor's text, as the client's text control shows it. */
class BeEditor : BeControl() {
  val text = Property("")
}

class BeGrid(val orientation: BeOrientation, val items: List<BeControl>) : BeControl()

class BeComboBox : BeControl() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)
}

class BeEditorComboBox(val editor: BeControl) : BeControl() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)
}

class BeTreeGridLine(val content: BeControl?) : BeControl() {
  val children = ViewableList<BeTreeGridLine>()
  val isSelected = Property(false)
}

class BeTreeGridConfiguration {
  val autoScroll = Property(BeScrollSettings.NONE)
}

class BeTreeGrid : BeControl() {
  val fakeRoot = BeTreeGridLine(null)
  val configuration = BeTreeGridConfiguration()
}

/** A key the client catches on the control: it fires [action] (and stops the key when [consume]). */
class BeCustomShortcut(val keyStrokes: List<String>, val consume: Boolean) {
  val action = Signal<Unit>()
}

/** Wraps a control with behaviour the client reports: custom shortcuts and double clicks. */
class BeBehaviorControl(val content: BeControl) : BeControl() {
  val customShortcuts = ViewableList<BeCustomShortcut>()
  val doubleClick = Signal<Unit>()
}
