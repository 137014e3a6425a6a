// Stand-in for the host IDE's per-project holder of components shown on a client rather than in a window of the IDE.
package com.intellij.ide.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

class ShowingContainer {
  private val components = mutableSetOf<JComponent>()

  fun add(component: JComponent) {
    components += component
    UIUtil.markAsShowing(component, true)
  }

  fun remove(component: JComponent) {
    if (components.remove(component)) UIUtil.markAsShowing(component, false)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project?): ShowingContainer? = project?.service()
  }
}
