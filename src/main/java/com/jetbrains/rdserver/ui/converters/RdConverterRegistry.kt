/*
 * Converts Swing components into Be control models, choosing a converter by component class and
 * handing children back to toBeModel. Registration order decides the match: specific types come
 * first and Container last, so a container with no closer match becomes a vertical grid of its
 * visible children. A component matching no entry also gets the panel converter. Where tracking is
 * on, each converter listens to its component and pushes changes into the model; model changes go
 * back to the component between the track options' before and after hooks. All subscriptions are
 * tied to the given lifetime.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.editor.DocumentEvent
import com.intellij.openapi.editor.DocumentListener
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditor
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeOrientation
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.setTextFrom
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import java.awt.Container
import java.beans.PropertyChangeListener
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener
import javax.swing.event.ListSelectionListener
import javax.swing.text.JTextComponent

/** The converters by component class: the first one registered for a class of the component converts it. */
object RdConverterRegistry {
  private class Entry(val type: Class<out Component>, val converter: RdConverter<out Component>)

  private val entries = CopyOnWriteArrayList<Entry>()

  /**
   * Order matters because converterFor takes the first match: every Swing JComponent is a
   * Container, so a Container entry registered earlier would catch them all.
   */
  init {
    register(NewItemSimplePopupPanel::class.java, NewItemSimplePopupPanelConverter())
    @Suppress("UNCHECKED_CAST")
    register(JComboBox::class.java as Class<JComboBox<Any?>>, JComboBoxConverter())
    register(EditorComponentImpl::class.java, EditorConverter)
    register(JLabel::class.java, LabelConverter)
    register(JTextComponent::class.java, TextConverter)
    register(JList::class.java, ListConverter)
    register(JScrollPane::class.java, ScrollPaneConverter)
    register(Container::class.java, PanelConverter)
  }

  /**
   * A converter registered later is reached only for components that no earlier entry matches; one
   * for JButton added after the Container entry never wins.
   */
  fun <T : Component> register(type: Class<T>, converter: RdConverter<T>) {
    entries.add(Entry(type, converter))
  }

  /**
   * Falls back to the panel converter when no entry matches, for example a plain AWT Component
   * that is not a Container.
   */
  @Suppress("UNCHECKED_CAST")
  fun converterFor(component: Component): RdConverter<Component> =
    (entries.firstOrNull { it.type.isInstance(component) }?.converter ?: PanelConverter) as RdConverter<Component>
}

/**
 * Runs a change coming from the model only when model tracking is on, between the before and after
 * hooks; the after hook runs even if the change throws. Returns null when tracking is off.
 */
private fun <T> TrackOptions.changeFromModel(action: () -> T): T? {
  if (!modelChangeTrack) return null
  beforeModelChange?.invoke()
  try {
    return action()
  } finally {
    afterModelChange?.invoke()
  }
}

/** A converter of a plain component: its control gets the component's default properties, border and size. */
private abstract class PlainConverter<T : Component> : RdConverter<T> {
  abstract fun create(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl

  override fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val control = create(component, trackOptions, lifetime)
    // Components that are not JComponents get no default property tracking, border or size
    // constraints.
    if (component !is JComponent) return control
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, control, lifetime)
    return with(ComponentConverterUtil) {
      control.withBorder(component, trackOptions.context).withSizeConstraints(component, trackOptions.context)
    }
  }

  fun JComponent.listen(trackOptions: TrackOptions, lifetime: Lifetime, property: String, action: () -> Unit) {
    if (!trackOptions.componentChangeTrack) return
    val listener = PropertyChangeListener { action() }
    // bracketIfAlive adds the listener only while the lifetime is alive and removes it when the
    // lifetime ends.
    lifetime.bracketIfAlive({ addPropertyChangeListener(property, listener) }) { removePropertyChangeListener(property, listener) }
  }
}

private object PanelConverter : PlainConverter<Container>() {
  override fun create(component: Container, trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
    BeGrid(BeOrientation.Vertical, component.components.filter { it.isVisible }.map { toBeModel(it, trackOptions, lifetime) })
}

private object ScrollPaneConverter : RdConverter<JScrollPane> {
  override fun convert(component: JScrollPane, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // A scroll pane without a view becomes an empty grid. Otherwise the pane itself is dropped and
    // its view is converted in the scroll pane context.
    val view = component.viewport?.view ?: return BeGrid(BeOrientation.Vertical, emptyList())
    return toBeModel(view, trackOptions.copy(context = BeConversionContext.SCROLL_PANE), lifetime)
  }
}

private object LabelConverter : PlainConverter<JLabel>() {
  override fun create(component: JLabel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = BeRichText().apply {
    val update = { with(ComponentConverterUtil) { setTextFrom(component.text, component.foreground, component.displayedMnemonicIndex) } }
    // Set once now; listening to "text" keeps it current, but changes to only the foreground or
    // the mnemonic are not followed.
    update()
    component.listen(trackOptions, lifetime, "text", update)
  }
}

private object TextConverter : PlainConverter<JTextComponent>() {
  override fun create(component: JTextComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = BeTextBox().apply {
    text.set(component.text)
    val documentListener = object : javax.swing.event.DocumentListener {
      override fun insertUpdate(e: javax.swing.event.DocumentEvent?) = text.set(component.text)
      override fun removeUpdate(e: javax.swing.event.DocumentEvent?) = text.set(component.text)
      override fun changedUpdate(e: javax.swing.event.DocumentEvent?) = text.set(component.text)
    }
    if (trackOptions.componentChangeTrack) {
      lifetime.bracketIfAlive({ component.document.addDocumentListener(documentListener) }) { component.document.removeDocumentListener(documentListener) }
    }
    // The equality check skips text that already matches the component, so text the document
    // listener just pushed is not written back.
    text.change.advise(lifetime) { newText -> if (newText != component.text) trackOptions.changeFromModel { component.text = newText } }
  }
}

private object EditorConverter : PlainConverter<EditorComponentImpl>() {
  override fun create(component: EditorComponentImpl, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = BeEditor().apply {
    val document = component.editor.document
    text.set(document.text)
    if (trackOptions.componentChangeTrack) {
      // The editor's document flows into the model only; nothing here writes model text back to
      // the editor.
      val listener = DocumentListener { _: DocumentEvent -> text.set(document.text) }
      lifetime.bracketIfAlive({ document.addDocumentListener(listener) }) { document.removeDocumentListener(listener) }
    }
  }
}

/** A list as a flat tree grid: a line per item, the lines' selection and the list's kept the same. */
private object ListConverter : PlainConverter<JList<*>>() {
  override fun create(component: JList<*>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val grid = BeTreeGrid()
    // Each rebuild of the lines ends the previous lines' lifetime, dropping their selection
    // subscriptions and converted renderers.
    var linesLifetime = lifetime.createNested()

    fun fillLines() {
      linesLifetime.terminate()
      linesLifetime = lifetime.createNested()
      val lt = linesLifetime
      grid.fakeRoot.children.clear()
      @Suppress("UNCHECKED_CAST") val list = component as JList<Any?>
      for (i in 0 until list.model.size) {
        // Each item is rendered through the list's cell renderer as neither selected nor focused;
        // the line's own flag carries the selection instead.
        val renderer = list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(i), i, false, false)
        val line = BeTreeGridLine(toBeModel(renderer, TrackOptions(trackOptions.session, false), lt))
        line.isSelected.set(list.isSelectedIndex(i))
        // Comparing with the list first keeps a selection the list listener just pushed from being
        // applied to the list again.
        line.isSelected.change.advise(lt) { selected ->
          if (selected != list.isSelectedIndex(i)) trackOptions.changeFromModel {
            if (selected) list.addSelectionInterval(i, i) else list.removeSelectionInterval(i, i)
          }
        }
        grid.fakeRoot.children.add(line)
      }
    }
    fillLines()
    // Without component tracking the grid is a snapshot: later list and selection changes are not
    // followed, though line selections may still reach the list.
    if (!trackOptions.componentChangeTrack) return grid

    val selectionListener = ListSelectionListener {
      // Lines match list indexes by position, which holds because every data change rebuilds all
      // lines.
      grid.fakeRoot.children.forEachIndexed { i, line -> line.isSelected.set(component.isSelectedIndex(i)) }
    }
    val dataListener = object : ListDataListener {
      override fun intervalAdded(e: ListDataEvent?) = fillLines()
      override fun intervalRemoved(e: ListDataEvent?) = fillLines()
      override fun contentsChanged(e: ListDataEvent?) = fillLines()
    }
    lifetime.bracketIfAlive({
      component.addListSelectionListener(selectionListener)
      component.model.addListDataListener(dataListener)
    }) {
      component.removeListSelectionListener(selectionListener)
      component.model.removeListDataListener(dataListener)
    }
    return grid
  }
}
