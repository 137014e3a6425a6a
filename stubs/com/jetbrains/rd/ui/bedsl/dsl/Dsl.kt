// Stand-in for the shared library's builders of client control models: labels, combo boxes, vertical grids, borders.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.util.lifetime.Lifetime

fun label(text: String): BeLabel = BeLabel(text)

/** The text a control shows: a label's, else none. */
val BeControl.text: String? get() = (this as? BeLabel)?.text?.value

/** A combo box of [values] showing [selected]; the client's choice of an item is handed to [onSelected]. */
fun <T> combobox(
  lifetime: Lifetime, values: List<T>, selected: T, id: String,
  onSelected: (T) -> Unit, toControl: (T) -> BeControl,
): BeComboBox {
  val comboBox = BeComboBox()
  comboBox.values.addAll(values.map(toControl))
  comboBox.selectedIndex.set(values.indexOf(selected))
  comboBox.selectedIndex.change.advise(lifetime) { index -> values.getOrNull(index)?.let(onSelected) }
  return comboBox
}

class BeGridBuilder {
  internal val items = ArrayList<BeControl>()

  fun row(content: () -> BeControl) {
    items += content()
  }
}

fun verticalGrid(init: BeGridBuilder.() -> Unit): BeGrid = BeGrid(BeGridBuilder().apply(init).items)

fun <T : BeControl> T.withBorder(border: BeEmptyBorder): T = apply { this.border.set(border) }
