package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.rd.ide.model.BeListPopupOptions
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

/**
 * The content of a chooser popup: a list, table or tree, with the callbacks to run when the client
 * selects or chooses its rows, and the options the client handles the rows with.
 */
@Suppress("UNCHECKED_CAST")
class BeListPopupContentProvider<T>(val component: JComponent) {
  var closeOnEnter = true
  var autoselectOnMove = true
  var filterAlwaysVisible = false
  var autoSelectIfEmpty = true
  var shouldScrollToPreselectedValue = false
  var font: Font? = null
  var itemChosenCallBack: Consumer<in T>? = null
  var itemsChosenCallBack: Consumer<in Set<T>>? = null
  var itemChosenRunnable: Runnable? = null
  var itemSelectedCallback: Consumer<in T>? = null
  private var namerForFiltering: Function<in T, String>? = null

  fun setNamerForFiltering(namer: Function<in T, String>?) {
    namerForFiltering = namer
  }

  /** A chooser takes the focus, so that the keyboard moves through its rows. */
  fun modifySettings(settings: BePopupSettings) {
    settings.requestFocus = true
  }

  fun toBeModel(): BeListPopupOptions = BeListPopupOptions(
    closeOnEnter, autoselectOnMove, namerForFiltering != null, filterAlwaysVisible, autoSelectIfEmpty, shouldScrollToPreselectedValue
  )

  /** The client selected [rows]: the Swing selection follows, the selection callback hears the first value. */
  fun select(rows: List<Int>) {
    val values = selectRows(rows)
    values.firstOrNull()?.let { itemSelectedCallback?.consume(it) }
  }

  /** The client chose [rows]: the chosen callbacks run with their values. */
  fun choose(rows: List<Int>) {
    val values = selectRows(rows)
    values.firstOrNull()?.let { itemChosenCallBack?.consume(it) }
    if (values.isNotEmpty()) itemsChosenCallBack?.consume(LinkedHashSet(values))
    itemChosenRunnable?.run()
  }

  /** Values: a list's elements, a table's first column, a tree's nodes. */
  private fun selectRows(rows: List<Int>): List<T> = when (component) {
    is JList<*> -> {
      component.selectedIndices = rows.toIntArray()
      rows.filter { it in 0 until component.model.size }.map { component.model.getElementAt(it) as T }
    }
    is JTable -> {
      component.clearSelection()
      rows.filter { it in 0 until component.rowCount }.map { component.addRowSelectionInterval(it, it); component.getValueAt(it, 0) as T }
    }
    is JTree -> {
      component.selectionRows = rows.toIntArray()
      rows.mapNotNull { component.getPathForRow(it)?.lastPathComponent as T? }
    }
    else -> emptyList()
  }
}
