// Stand-in for the host IDE's tool window manager, tool window factories and their extension point, anchors and types.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** The project's tool windows; the plug-in answering for it is registered on the project as its service. */
abstract class ToolWindowManager {
  /** The tool window with [id] of the current client. */
  abstract fun getToolWindow(id: String?): ToolWindow?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

  fun init(toolWindow: ToolWindow) = Unit

  fun shouldBeAvailable(project: Project): Boolean = true

  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) = Unit
}

/** A tool window declared by a plug-in: its id and the factory of its contents. */
class ToolWindowEP(val id: String, val factory: ToolWindowFactory) {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}

enum class ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }

enum class ToolWindowType { DOCKED }

enum class ToolWindowContentUiType { TABBED }
