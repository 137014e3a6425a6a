/*
 * Turns a Swing combo box into a remote UI control. Editable combos become a BeEditorComboBox
 * wrapped around their editor component, and other combos become a BeComboBox. Each item is drawn
 * through the combo's own cell renderer and then converted with toBeModel. When the remote
 * selection changes, the new index is written back to the Swing combo between the
 * beforeModelChange and afterModelChange callbacks. For non-editable combos, a list data listener
 * tied to the lifetime rebuilds the items whenever the Swing model changes.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentNamedProperty
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {
  override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val res = (if (component.isEditable) getEditable(component, lifetime, trackOptions) else getNonEditable(component, lifetime, trackOptions))
      .apply {
        enabled.set(component.isEnabled)

        component.trackComponentDefaultProperties(trackOptions, this, lifetime)
        component.trackComponentNamedProperty(NAMED_PROPERTY_VALIDATION_ON, trackOptions, lifetime) {
          // Any value other than the error marker, the warning marker or null is ignored, so the
          // previous validation result stays.
          when (it) {
            VALIDATION_PROPERTY_ERROR_VALUE -> validationResult.set(ValidationResult(ValidationStates.validationError))
            VALIDATION_PROPERTY_WARNING_VALUE -> validationResult.set(ValidationResult(ValidationStates.validationWarning))
            null -> validationResult.set(ValidationResult(ValidationStates.validationPassed))
          }
        }
      }
    // The empty border is added only when the client property equals true; a missing value or any
    // other value returns the control unchanged.
    if(component.getClientProperty(NAMED_PROPERTY_ALTERNATIVE_COMBOBOX_BORDER_CLIENT_PROPERTY)?.equals(true) == true) {
      return res.withBorder(BeEmptyBorder())
    }
    return res
  }

  private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {

    // Each item is drawn into a new JList, unselected and unfocused, and converted with the same
    // session but with change logging turned off.
    val items = component.convertItems { value, index ->
      val fakeTrackOptions = TrackOptions(session = trackOptions.session, logChanges = false)
      component.renderer.getListCellRendererComponent(JList(), value, index, false, false)!!.toBeModel(fakeTrackOptions, lifetime)
    }

    // The editor component becomes the inner control and is tracked with the full trackOptions,
    // unlike the items.
    val uiComponent = component.editor.editorComponent
    val control = uiComponent.toBeModel(trackOptions, lifetime)
    val beComboBox = BeEditorComboBox(control)
    beComboBox.values.addAll(items)
    beComboBox.validationStyle.set(ValidationStyle.Border)
    // Here the index is written back on every change, with no modelChangeTrack check, unlike the
    // non-editable variant.
    beComboBox.selectedIndex.change.advise(lifetime) {
      trackOptions.beforeModelChange?.invoke()
      component.selectedIndex = it
      trackOptions.afterModelChange?.invoke()
    }
    return beComboBox
  }

  private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
    fun convertNonEditableItems(): List<BeControl> = component.convertItems { value, index ->
      val fakeTrackOptions = TrackOptions(session = trackOptions.session, logChanges = false)
      component.renderer.getListCellRendererComponent(JList(), value, index, false, false)!!.toBeModel(fakeTrackOptions, lifetime)
    }

    // This mutable list is shared by the selection callback and the listener, so indexOf always
    // searches the current items.
    val items = convertNonEditableItems().toMutableList()

    // Selected item, else the first item, else an empty rendered cell
    val selectedItem = items.getOrNull(component.selectedIndex) ?: items.firstOrNull() ?: component.renderer.getListCellRendererComponent(JList(), null, 0, false, false).toBeModel(trackOptions, lifetime)
    val beModel = combobox(
      lifetime, items, selectedItem, "",
      {
        if (trackOptions.modelChangeTrack) {
          trackOptions.beforeModelChange?.invoke()
          // The selection goes to the provided combo box if there is one, else to this one
          val target = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component
          // indexOf returns the first equal item; if the chosen control is not in items it returns
          // -1, and JComboBox then clears its selection.
          target.selectedIndex = items.indexOf(it)
          trackOptions.afterModelChange?.invoke()
        }
      },
      { it }
    )

    if (trackOptions.componentChangeTrack) {
      val listener = object : ListDataListener {
        // Every event rebuilds all items instead of only the changed range. The local list and the
        // model values are replaced together so their indices stay aligned for the selection
        // callback.
        private fun updateItems() {
          val newItems = convertNonEditableItems()
          items.clear()
          items.addAll(newItems)
          beModel.values.clear()
          beModel.values.addAll(newItems)
        }

        override fun intervalAdded(e: ListDataEvent?) {
          updateItems()
        }

        override fun intervalRemoved(e: ListDataEvent?) {
          updateItems()
        }

        override fun contentsChanged(e: ListDataEvent?) {
          updateItems()
        }
      }

      // The listener is attached only if the lifetime is still alive, and it is removed when the
      // lifetime ends.
      lifetime.bracketIfAlive({ component.model.addListDataListener(listener) }, { component.model.removeListDataListener(listener) })
    }

    return beModel
  }

  /**
   * Items are converted in index order from 0 to size - 1, so an empty model gives an empty list.
   */
  private fun <R> JComboBox<T>.convertItems(itemConverter: (value: T, index: Int) -> R): List<R> {
    return model.let { model ->
      (0 until model.size)
        .map { itemConverter(model.getElementAt(it), it) }
    }
  }
}
