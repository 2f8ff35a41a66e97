// Stand-in for the IDE host's popup API (com.intellij.openapi.ui.popup): popups, balloons, their listeners
// and the chooser builder that makes a popup over a list, table or tree.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.GenericListComponentUpdater
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import com.intellij.util.messages.Topic
import com.intellij.util.ui.PositionTracker
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.awt.event.InputEvent
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

/** A popup or a balloon. */
interface LightweightWindow

class LightweightWindowEvent @JvmOverloads constructor(val window: LightweightWindow, val isOk: Boolean = false)

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

interface JBPopup : LightweightWindow, Disposable {
  fun show(point: RelativePoint)
  fun showInCenterOf(component: Component)
  fun cancel()
  fun closeOk(e: InputEvent?)
  fun isVisible(): Boolean
  fun isDisposed(): Boolean
  fun addListener(listener: JBPopupListener)
  fun getContent(): JComponent
}

interface Balloon : LightweightWindow, Disposable {
  enum class Position { below, above, atLeft, atRight }

  fun show(target: RelativePoint?, preferredPosition: Position?)
  fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Position?)
  fun show(pane: JLayeredPane?)
  fun showInCenterOf(component: JComponent?)
  fun getPreferredSize(): Dimension
  fun setBounds(bounds: Rectangle?)
  fun addListener(listener: JBPopupListener)
  fun hide()
  fun hide(ok: Boolean)
  fun setAnimationEnabled(enabled: Boolean)
  fun wasFadedIn(): Boolean
  fun wasFadedOut(): Boolean
  fun isDisposed(): Boolean
  fun setTitle(title: String?)
  fun revalidate()
  fun revalidate(tracker: PositionTracker<Balloon>)
}

interface BalloonListener {
  fun balloonShown(balloon: Balloon)

  companion object {
    @JvmField val TOPIC: Topic<BalloonListener> = Topic.create("balloon shown", BalloonListener::class.java)
  }
}

interface IPopupChooserBuilder<T> {
  fun createPopup(): JBPopup
}

/** Records what a chooser popup is made of; createPopup() puts the chooser into a host popup. */
@Suppress("UNCHECKED_CAST")
open class PopupChooserBuilder<T> private constructor(private val chooser: JComponent) : IPopupChooserBuilder<T> {
  constructor(table: JTable) : this(table as JComponent)
  constructor(list: JList<T>) : this(list as JComponent)
  constructor(tree: JTree) : this(tree as JComponent)

  private var title: String? = null
  private var adText: String? = null
  private var closeOnEnter = true
  /**
   * Kept and reported back, but the popup made here never selects the row under the mouse, unlike
   * the platform's chooser.
   */
  private var autoselectOnMouseMove = true
  private var autoPackHeightOnFiltering = true
  private var visibleRowCount = 15
  private var requestFocus = true
  private var cancelOnClickOutside = true
  private var namer: Function<in T, String>? = null
  private var updater: GenericListComponentUpdater<T>? = null
  /**
   * Values kept through set() stay in this map, because createPopup hands none of them to the
   * popup. Focus owners, resizing, moving, cancel keys and callbacks, pinning, extra choose
   * keystrokes and the item callbacks therefore do nothing here, while the platform's builder
   * applies each to its popup.
   */
  private val options = HashMap<String, Any?>()
  private val listeners = ArrayList<JBPopupListener>()
  private var south: JComponent? = null
  private var east: JComponent? = null

  private fun set(name: String, value: Any?): PopupChooserBuilder<T> = apply { options[name] = value }

  open fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T> = apply { this.closeOnEnter = closeOnEnter }
  open fun setFocusOwners(focusOwners: Array<out Component>): PopupChooserBuilder<T> = set("focusOwners", focusOwners)
  open fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T> = apply { adText = ad; options["adAlignment"] = alignment }
  open fun setAdText(ad: String?): PopupChooserBuilder<T> = setAdText(ad, javax.swing.SwingConstants.LEFT)
  open fun getItemsNamer(): Function<in T, String>? = namer
  /**
   * Returns a new empty pane on each call, so a later call does not return the pane createPopup
   * put the chooser in. The platform instead returns the chooser's own scroll pane.
   */
  open fun getScrollPane(): JScrollPane = JScrollPane()
  open fun getChooserComponent(): JComponent = chooser
  open fun setEastComponent(cmp: JComponent): PopupChooserBuilder<T> = apply { east = cmp }
  open fun getPreferableFocusComponent(): JComponent = chooser
  open fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) { contentPane?.add(component, BorderLayout.CENTER) }
  open fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T> = apply { autoselectOnMouseMove = doAutoSelect }
  open fun isAutoselectOnMouseMove(): Boolean = autoselectOnMouseMove
  open fun setTitle(title: String): PopupChooserBuilder<T> = apply { this.title = title }
  open fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T> = set("cancelOnWindowDeactivation", cancelOnWindowDeactivation)
  open fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): IPopupChooserBuilder<T> = set("cancelOnOtherWindowOpen", cancelOnWindow)
  open fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T> = apply { this.autoPackHeightOnFiltering = autoPackHeightOnFiltering }
  open fun isAutoPackHeightOnFiltering(): Boolean = autoPackHeightOnFiltering
  open fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T> = set("itemChosen", callback)
  open fun setItemsChosenCallback(callback: Consumer<in Set<T>>): IPopupChooserBuilder<T> = set("itemsChosen", callback)
  open fun setItemChosenCallback(runnable: Runnable): PopupChooserBuilder<T> = set("itemChosenRunnable", runnable)
  open fun setSouthComponent(cmp: JComponent): PopupChooserBuilder<T> = apply { south = cmp }
  open fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T> = set("couldPin", callback)
  open fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> = apply { this.requestFocus = requestFocus }
  open fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T> = set("resizable", forceResizable)
  open fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T> = set("movable", forceMovable)
  open fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T> = set("dimensionServiceKey", key)
  open fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T> = set("useDimensionServiceForXYLocation", use)
  open fun setCommandButton(commandButton: ActiveComponent): PopupChooserBuilder<T> = set("commandButton", commandButton)
  open fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T> = set("modalContext", modalContext)
  open fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T> = set("minSize", dimension)
  open fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): PopupChooserBuilder<T> =
    apply { chooser.registerKeyboardAction(actionListener, keyStroke, JComponent.WHEN_FOCUSED) }
  open fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T> = set("cancelKeyEnabled", enabled)
  open fun setCancelCallback(callback: Computable<Boolean>?): PopupChooserBuilder<T> = set("cancelCallback", callback)
  open fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T> = apply { this.cancelOnClickOutside = cancelOnClickOutside }
  open fun setSettingButton(button: Component?): PopupChooserBuilder<T> = set("settingButton", button)
  open fun addListener(listener: JBPopupListener?): PopupChooserBuilder<T> = apply { if (listener != null) listeners.add(listener) }
  /**
   * Only stores the namer for getItemsNamer, and no filter field is built, whereas the platform
   * filters the items by the typed text.
   */
  open fun setFilteringEnabled(namer: Function<Any, String>?): PopupChooserBuilder<T> = apply { this.namer = namer as Function<in T, String>? }
  open fun setNamerForFiltering(namer: Function<in T, String>?): PopupChooserBuilder<T> = apply { this.namer = namer }
  open fun setFilterAlwaysVisible(state: Boolean): PopupChooserBuilder<T> = set("filterAlwaysVisible", state)
  open fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T> = set("autoSelectIfEmpty", autoSelect)
  open fun setAccessibleName(title: String?): IPopupChooserBuilder<T> = apply { chooser.accessibleContext.accessibleName = title }
  open fun setSelectionMode(selection: Int): IPopupChooserBuilder<T> = apply {
    when (chooser) { is JList<*> -> chooser.selectionMode = selection; is JTable -> chooser.setSelectionMode(selection) }
  }
  open fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T> = apply {
    (chooser as? JList<Any?>)?.setSelectedValue(preselection, shouldScroll)
  }
  open fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T> = apply { this.visibleRowCount = visibleRowCount }
  open fun getVisibleRowCount(): Int = visibleRowCount
  open fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T> = set("itemSelected", c)
  open fun setFont(f: Font?): IPopupChooserBuilder<T> = apply { chooser.font = f }
  /** The list's items can be replaced later (a hint that is filled in the background). */
  open fun withHintUpdateSupply(): IPopupChooserBuilder<T> = apply {
    val list = chooser as? JList<T> ?: return@apply
    updater = object : GenericListComponentUpdater<T> {
      override fun replaceModel(data: List<T>) { list.model = DefaultListModel<T>().apply { data.forEach(::addElement) } }
      // Only sets a client property, so nothing busy is painted, unlike the platform's updater,
      // which shows a busy indicator on the list.
      override fun paintBusy(paintBusy: Boolean) { list.putClientProperty("busy", paintBusy) }
    }
  }
  open fun setRenderer(renderer: ListCellRenderer<in T>?): IPopupChooserBuilder<T> = apply { (chooser as? JList<T>)?.cellRenderer = renderer }
  open fun getBackgroundUpdater(): GenericListComponentUpdater<T>? = updater
  open fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?): PopupChooserBuilder<T> = set("additionalChooseKeystroke", keyStroke)
  open fun setContentSplitter(splitter: JBSplitter): PopupChooserBuilder<T> = set("contentSplitter", splitter)
  open fun setAlpha(alpha: Float): PopupChooserBuilder<T> = set("alpha", alpha)
  open fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T> = set("mayBeParent", mayBeParent)

  /** The host's popup: the chooser in a scroll pane, with the south and east components around it. */
  override fun createPopup(): JBPopup {
    // Nothing wires Enter or clicks to a choice, so closeOnEnter stays unused and choosing an item
    // neither closes the popup nor reaches a callback, whereas the platform's popup does both.
    val contentPane = JPanel(BorderLayout())
    val scrollPane = getScrollPane().apply { setViewportView(chooser) }
    addCenterComponentToContentPane(contentPane, scrollPane)
    south?.let { contentPane.add(it, BorderLayout.SOUTH) }
    east?.let { contentPane.add(it, BorderLayout.EAST) }
    return AbstractPopup(contentPane, getPreferableFocusComponent(), title, requestFocus, cancelOnClickOutside).also { popup ->
      listeners.forEach(popup::addListener)
    }
  }
}
