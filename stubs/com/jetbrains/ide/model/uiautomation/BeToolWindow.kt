// Stand-in for the protocol's tool window models: the tool windows a client shows in a project, by id.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeToolWindowState { Hidden, Visible, Active }

enum class BeToolWindowPosition { Top, Left, Bottom, Right }

class BeToolWindowTitle(text: String) {
  val text = Property(text)
}

/** A tool window as the client shows it; the client and the backend both set its [state]. */
class BeToolWindow(val position: BeToolWindowPosition, val canCloseContents: Boolean, val sideTool: Boolean, val title: BeToolWindowTitle) {
  val state = Property<BeToolWindowState?>(null)
}

class ToolWindowsModel {
  val toolWindows = ViewableMap<String, BeToolWindow>()
}

val Solution.toolWindowsModel: ToolWindowsModel get() = getOrCreateExtension("toolWindowsModel") { ToolWindowsModel() }
