// Stand-in for the protocol's UI control models that the client shows: labels, text boxes, combo boxes, grids, tree grids, sizes, dialog results.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import javax.swing.KeyStroke

open class BeControl {
  /** The id under which the backend keeps the control's component (see ConverterStorage). */
  val dataId = OptProperty<Int>()
  val enabled = Property(true)
  val validationResult = Property(ValidationResult(ValidationStates.validationPassed))
  val validationStyle = Property<ValidationStyle?>(null)
  val border = Property<BeEmptyBorder?>(null)

  /** Fired by the client with the key stroke of a custom shortcut pressed in the control. */
  val shortcut = Signal<KeyStroke>()

  /** Fired by the client on a double click in the control. */
  val doubleClick = Signal<Unit>()
}

class BeLabel(text: String) : BeControl() {
  val text = Property(text)
}

class BeTextBox(text: String) : BeControl() {
  val text = Property(text)
}

class BeComboBox : BeControl() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)
}

class BeEditorComboBox(val editor: BeControl) : BeControl() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)
}

class BeGrid(val items: List<BeControl>) : BeControl()

class BeTreeGridLine(val cells: List<BeControl> = emptyList()) : BeControl() {
  val children = ViewableList<BeTreeGridLine>()
  val isSelected = Property(false)
}

class BeTreeGridConfiguration {
  val autoScroll = Property<BeScrollSettings?>(null)
}

class BeTreeGrid : BeControl() {
  val fakeRoot = BeTreeGridLine()
  val configuration = BeTreeGridConfiguration()
}

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION }

class BeEmptyBorder

/** A control whose behaviour (a balloon, a popup) the client adds around [content]. */
class BeBehaviorControl(val content: BeControl) : BeControl()

open class BeControlSize

object BeControlSizeDefault : BeControlSize()

data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()

data class UIElementId(val id: String)

enum class DialogResult { OK, CANCEL, CLOSE }

data class ValidationResult(val state: ValidationStates)

enum class ValidationStates { validationPassed, validationWarning, validationError }

enum class ValidationStyle { Border, InnerBorder }
