package com.jetbrains.rdserver.lux.util

import com.intellij.ide.DataManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel

/** Client property that marks a component whose Swing drawing is transferred to the client as it is. */
const val DIRECT_TRANSFER_COMPONENT = "lux.directTransferComponent"

/** Whether [component] lies in a component that is transferred to the client directly. */
fun isUnderDirectTransfer(component: Component): Boolean =
  generateSequence(component) { it.parent }.any { (it as? JComponent)?.getClientProperty(DIRECT_TRANSFER_COMPONENT) == true }

/**
 * Hands [bodyComponent] to the client of [session] for the [lifetime], in a panel transferred directly (the model's data id names it);
 * data asked of it is answered by the context of [dataContextComponent] when given.
 */
fun createDirectTransferComponent(
  lifetime: Lifetime,
  session: ClientAppSession,
  bodyComponent: Component,
  dataContextComponent: JComponent? = null,
): BeControl {
  val panel = JPanel(BorderLayout())
  panel.add(bodyComponent)
  panel.putClientProperty(DIRECT_TRANSFER_COMPONENT, true)
  if (dataContextComponent != null) {
    DataManager.registerDataProvider(panel) { DataManager.getInstance().getDataContext(dataContextComponent).getData(it) }
  }
  lifetime.onTermination { panel.remove(bodyComponent) }
  return BeControl().also { ConverterStorage.getInstance(session).storeComponent(panel, it, lifetime) }
}
