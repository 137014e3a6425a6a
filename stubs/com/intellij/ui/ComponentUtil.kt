// Stand-in for the host IDE's UI components: popup captions and titles, splitters, command buttons, component helpers.
package com.intellij.ui

import java.awt.Component
import java.awt.Window
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

open class CaptionPanel : JPanel()

/** A caption showing a text with the icon of an active popup ([inactive] is the icon of an inactive one). */
class TitlePanel(regular: Icon?, @Suppress("unused") val inactive: Icon?) : CaptionPanel() {
  private val label = JLabel(regular).also { add(it) }

  fun setText(text: String?) {
    label.text = text
  }
}

/** A component that can show itself active or not, such as a popup's command button. */
interface ActiveComponent

open class JBSplitter : JPanel()

object ComponentUtil {
  @JvmStatic
  fun getWindow(component: Component?): Window? = component as? Window ?: component?.let { SwingUtilities.getWindowAncestor(it) }
}
