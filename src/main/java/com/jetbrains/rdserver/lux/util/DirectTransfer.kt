package com.jetbrains.rdserver.lux.util

import java.awt.Component
import javax.swing.JComponent

/** Client property that marks a component whose Swing drawing is transferred to the client as it is. */
const val DIRECT_TRANSFER_COMPONENT = "lux.directTransferComponent"

/** Whether [component] lies in a component that is transferred to the client directly. */
fun isUnderDirectTransfer(component: Component): Boolean =
  generateSequence(component) { it.parent }.any { (it as? JComponent)?.getClientProperty(DIRECT_TRANSFER_COMPONENT) == true }
