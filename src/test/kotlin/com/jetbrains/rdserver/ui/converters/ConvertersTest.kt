/*
 * Converts Swing combo boxes and NewItemSimplePopupPanel into bedsl models with toBeModel and
 * checks both directions of the binding for a controller session. Each test runs on the EDT
 * through onEdt and is tracked under the field lifetime, which tearDown ends before closing the
 * host. Model-side changes, such as selectedIndex or fired shortcuts, must reach the Swing
 * component. Swing-side changes, such as added items or client properties, must reach the model
 * while the lifetime lives.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.client.ClientType
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.swing.*

class ConvertersTest {
  private val host = TestHost()
  private val session = host.connect(ClientType.CONTROLLER).appSession
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    host.close()
  }

  // Items of a combo box model are expected to be labels; any other control throws
  // ClassCastException here.
  private fun BeControl.text() = (this as BeLabel).text.value

  @Test
  fun `combo box follows the client's choice and the Swing items`() = onEdt {
    val comboBox = JComboBox(arrayOf("a", "b", "c"))
    val calls = ArrayList<String>()
    // The callbacks read the Swing selection, so they show its value before and after each
    // model-driven change.
    val options = TrackOptions(session, beforeModelChange = { calls += "before ${comboBox.selectedIndex}" }, afterModelChange = { calls += "after ${comboBox.selectedIndex}" })
    val model = toBeModel(comboBox, options, lifetime) as BeComboBox
    assertEquals(listOf("a", "b", "c"), model.values.map { it.text() })
    assertEquals(0, model.selectedIndex.value)

    model.selectedIndex.set(2)
    assertEquals(2, comboBox.selectedIndex)
    // One model change gives one pair of calls: before still sees index 0, after sees 2.
    assertEquals(listOf("before 0", "after 2"), calls)

    // Items added in Swing appear in the model and can then be selected from it.
    comboBox.addItem("d")
    assertEquals(listOf("a", "b", "c", "d"), model.values.map { it.text() })
    model.selectedIndex.set(3)
    assertEquals(3, comboBox.selectedIndex)
    // Once the lifetime ends the model stops following Swing, so removing a leaves four values.
    lifetime.terminate()
    comboBox.removeItem("a")
    assertEquals(4, model.values.size)
  }

  @Test
  fun `editable combo box wraps its editor and leads the Swing selection`() = onEdt {
    val comboBox = JComboBox(arrayOf("a", "b")).apply { isEditable = true }
    // An editable combo box becomes a BeEditorComboBox whose editor is a text box; the model's
    // selection still drives Swing.
    val model = comboBox.toBeModel(TrackOptions(session), lifetime) as BeEditorComboBox
    assertTrue(model.editor is BeTextBox)
    assertEquals(2, model.values.size)
    model.selectedIndex.set(1)
    assertEquals(1, comboBox.selectedIndex)
  }

  @Test
  fun `combo box carries enabled, validation and the alternative border over`() = onEdt {
    val comboBox = JComboBox(arrayOf("a"))
    // Validation and border come from client properties, read at conversion and followed
    // afterwards.
    comboBox.putClientProperty(NAMED_PROPERTY_VALIDATION_ON, VALIDATION_PROPERTY_ERROR_VALUE)
    comboBox.putClientProperty(NAMED_PROPERTY_ALTERNATIVE_COMBOBOX_BORDER_CLIENT_PROPERTY, true)
    val model = comboBox.toBeModel(TrackOptions(session), lifetime)
    assertEquals(ValidationStates.validationError, model.validationResult.value.state)
    assertNotNull(model.border.value)

    comboBox.putClientProperty(NAMED_PROPERTY_VALIDATION_ON, VALIDATION_PROPERTY_WARNING_VALUE)
    assertEquals(ValidationStates.validationWarning, model.validationResult.value.state)
    // Removing the validation property returns the state to validationPassed.
    comboBox.putClientProperty(NAMED_PROPERTY_VALIDATION_ON, null)
    assertEquals(ValidationStates.validationPassed, model.validationResult.value.state)
    comboBox.isEnabled = false
    assertFalse(model.enabled.value)
  }

  // Builds a panel with an optional text field holding name and a list of the given lines inside a
  // scroll pane.
  private fun newItemPanel(vararg lines: String, textField: Boolean = true): Pair<NewItemSimplePopupPanel, JList<String>> {
    val list = JList(arrayOf(*lines))
    val panel = NewItemSimplePopupPanel()
    if (textField) panel.add(JTextField("name"))
    panel.add(JScrollPane(list))
    return panel to list
  }

  @Test
  fun `new item panel moves round the lines and applies`() = onEdt {
    val (panel, list) = newItemPanel("x", "y", "z")
    list.selectedIndex = 2
    var applied = 0
    panel.applyAction = Consumer { applied++ }
    val model = panel.toBeModel(TrackOptions(session), lifetime)
    val textBox = model.descendantsOfType(BeTextBox::class.java).single()
    val treeGrid = model.descendantsOfType(BeTreeGrid::class.java).single()

    // Shortcuts fired on the text box move the list selection and wrap around: down from the last
    // line (2) goes to 0, and up from 0 goes back to 2.
    textBox.shortcut.fire(CommonShortcuts.getMoveDown())
    assertEquals(0, list.selectedIndex)
    textBox.shortcut.fire(CommonShortcuts.getMoveUp())
    assertEquals(2, list.selectedIndex)
    // Enter on the text box and a double click on the tree grid each run applyAction once, so
    // applied reaches 2.
    textBox.shortcut.fire(CommonShortcuts.ENTER)
    treeGrid.doubleClick.fire(Unit)
    assertEquals(2, applied)
  }

  @Test
  fun `new item panel with one line shows the text box alone, without a text box a label`() = onEdt {
    val (panel, _) = newItemPanel("x")
    // With one line the whole panel converts to its text box alone; with no text field it becomes
    // a label.
    assertEquals("name", (panel.toBeModel(TrackOptions(session), lifetime) as BeTextBox).text.value)
    val (noText, _) = newItemPanel("x", textField = false)
    assertTrue(noText.toBeModel(TrackOptions(session), lifetime) is BeLabel)
  }
}
