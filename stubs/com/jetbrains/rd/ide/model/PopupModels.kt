// Stand-in for the generated popup and balloon models (com.jetbrains.rd.ide.model): the popups and balloons
// the backend shows on the client, where they are placed, and the session's maps of them.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/** The side of its target a popup or balloon prefers. */
enum class BePopupPosition { Above, Below, Left, Right }

/** Where a popup or balloon is placed. */
abstract class BePopupPositionContext {
  abstract val position: BePopupPosition?
}

/** At a point of the screen. */
data class BePopupPositionPointContext(val x: Int, val y: Int, override val position: BePopupPosition?) : BePopupPositionContext()

/** In an editor, where the client's caret is. */
data class BePopupPositionEditorContext(val textControlId: TextControlId, override val position: BePopupPosition?) : BePopupPositionContext()

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

/** In an editor, at a logical position. */
data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId,
                                              override val position: BePopupPosition?) : BePopupPositionContext()

/** In an editor's gutter, at a line. */
data class BePopupPositionEditorGutterContext(val line: Int, val textControlId: TextControlId,
                                              override val position: BePopupPosition?) : BePopupPositionContext()

data class BeBalloonSettings(val title: String?)

class BeBalloon(val control: BeControl, val settings: BeBalloonSettings) {
  val context = OptProperty<BePopupPositionContext>()
  /** The client hid the balloon (true: by its OK). */
  val hideWithResult = Signal<Boolean>()
  /** The backend asks the client to lay the balloon out again. */
  val updateLayout = Signal<Unit>()
}

data class BePopupSettingsModel(
  val title: String?, val adText: String?, val cancelOnClickOutside: Boolean, val cancelOnWindowDeactivation: Boolean,
  val cancelOnOtherWindowOpen: Boolean, val cancelKeyEnabled: Boolean, val requestFocus: Boolean, val resizable: Boolean,
  val movable: Boolean, val modal: Boolean, val pinnable: Boolean, val minimumSize: BeSizeModel?, val dimensionServiceKey: String?,
)

data class BeSizeModel(val width: Int, val height: Int)

/** How the client treats the rows of a list, table or tree popup. */
data class BeListPopupOptions(val closeOnEnter: Boolean, val autoselectOnMove: Boolean, val filteringEnabled: Boolean,
                              val filterAlwaysVisible: Boolean, val autoSelectIfEmpty: Boolean, val scrollToPreselected: Boolean)

class BePopup(val settings: BePopupSettingsModel, val content: BeControl, val footer: BeControl?, val listOptions: BeListPopupOptions?) {
  val context = OptProperty<BePopupPositionContext>()
  /** The client selected these rows. */
  val selectRows = Signal<List<Int>>()
  /** The client chose these rows (Enter or click). */
  val chooseRows = Signal<List<Int>>()
}

/** A client session's popups and balloons, by id; the client removing one closes it. */
class BePopupHostModel {
  val beBalloons = ViewableMap<Int, BeBalloon>()
  val bePopups = ViewableMap<Int, BePopup>()
}

val IProtocol.bePopupHostModel: BePopupHostModel get() = getOrCreateExtension(BePopupHostModel::class) { BePopupHostModel() }
