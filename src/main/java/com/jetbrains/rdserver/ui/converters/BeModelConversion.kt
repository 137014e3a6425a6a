/*
 * Turns Swing component trees into client control models. A registered converter for the
 * component's class or nearest superclass wins. A scroll pane is replaced by its view. Labels,
 * text components, lists and containers are mapped recursively, and anything else becomes a bare
 * control. Text boxes and list grids follow their components in both directions as the
 * TrackOptions flags allow. Their listeners live only as long as the lifetime, and each change
 * coming from the client runs between the options' before and after hooks.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentDefaultProperties
import java.awt.Component
import java.awt.Container
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionListener
import javax.swing.text.JTextComponent

/** The converters registered for component classes; a component takes the one of its nearest class. */
private val converters: Map<Class<*>, RdConverter<*>> = mapOf(
  JComboBox::class.java to JComboBoxConverter<Any?>(),
  NewItemSimplePopupPanel::class.java to NewItemSimplePopupPanelConverter(),
)

/**
 * Java callers see this as convertToBeModel, and it only forwards to the extension.
 */
@JvmName("convertToBeModel")
fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = component.toBeModel(trackOptions, lifetime)

/** The control model of this component for the client: by its registered converter, else as a plain Swing component. */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  // The walk goes from javaClass up through its superclasses, so a subclass of JComboBox gets the
  // JComboBox converter. A converter's result is returned as it is, without the default-property
  // tracking below.
  @Suppress("UNCHECKED_CAST")
  val converter = generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOfOrNull { converters[it] } as RdConverter<Component>?
  if (converter != null) return converter.convert(this, trackOptions, lifetime)
  // With no view, a scroll pane falls through to the Container branch and becomes a grid of its
  // viewport and scroll bars.
  if (this is JScrollPane) viewport.view?.let { return it.toBeModel(trackOptions, lifetime) }
  // Order matters: JLabel, JTextComponent and JList are all Containers, so the Container branch
  // must come after them.
  val control = when (this) {
    is JLabel -> label(text ?: "")
    is JTextComponent -> toTextBox(trackOptions, lifetime)
    is JList<*> -> toTreeGrid(trackOptions, lifetime)
    is Container -> verticalGrid { components.forEach { child -> row { child.toBeModel(trackOptions, lifetime) } } }
    else -> BeControl()
  }
  trackComponentDefaultProperties(trackOptions, control, lifetime)
  return control
}

/**
 * If change throws, afterModelChange is not run.
 */
private fun TrackOptions.changeModel(change: () -> Unit) {
  beforeModelChange?.invoke()
  change()
  afterModelChange?.invoke()
}

private fun JTextComponent.toTextBox(trackOptions: TrackOptions, lifetime: Lifetime): BeTextBox {
  val textBox = BeTextBox(text)
  if (trackOptions.modelChangeTrack) {
    // The inequality check stops an echo. Setting the text fires the document listener, which sets
    // that same text back into the model, and the check then does nothing.
    textBox.text.change.advise(lifetime) { if (it != text) trackOptions.changeModel { text = it } }
  }
  if (trackOptions.componentChangeTrack) {
    val listener = object : DocumentListener {
      // Insert and remove both send the whole current text rather than the edit. Attribute-only
      // changes are ignored.
      override fun insertUpdate(e: DocumentEvent) = textBox.text.set(text)
      override fun removeUpdate(e: DocumentEvent) = textBox.text.set(text)
      override fun changedUpdate(e: DocumentEvent) = Unit
    }
    // bracketIfAlive adds the listener only if the lifetime is still alive, and removes it when
    // the lifetime ends.
    lifetime.bracketIfAlive({ document.addDocumentListener(listener) }, { document.removeDocumentListener(listener) })
  }
  return textBox
}

/** A list as a tree grid of one line per item, whose selection follows the list's and leads it. */
private fun <E> JList<E>.toTreeGrid(trackOptions: TrackOptions, lifetime: Lifetime): BeTreeGrid {
  val treeGrid = BeTreeGrid()
  // Each item is rendered once as unselected and unfocused, and that rendered component is
  // converted. After conversion, only selection is tracked.
  for (index in 0 until model.size) {
    val cell = cellRenderer.getListCellRendererComponent(this, model.getElementAt(index), index, false, false)
    val line = BeTreeGridLine(listOf(cell.toBeModel(trackOptions, lifetime)))
    line.isSelected.set(isSelectedIndex(index))
    if (trackOptions.modelChangeTrack) {
      // A client change toggles just this one index and leaves other selected indexes as they are.
      // The check skips values the listener below has just copied from the list.
      line.isSelected.change.advise(lifetime) { selected ->
        if (selected != isSelectedIndex(index)) trackOptions.changeModel {
          if (selected) addSelectionInterval(index, index) else removeSelectionInterval(index, index)
        }
      }
    }
    treeGrid.fakeRoot.children += line
  }
  if (trackOptions.componentChangeTrack) {
    val listener = ListSelectionListener {
      // Any selection event rewrites every line's flag, matching lines to list indexes by
      // position.
      treeGrid.fakeRoot.children.forEachIndexed { index, line -> line.isSelected.set(isSelectedIndex(index)) }
    }
    lifetime.bracketIfAlive({ addListSelectionListener(listener) }, { removeListSelectionListener(listener) })
  }
  return treeGrid
}
