// Stand-in for the host IDE's content manager watcher: a tool window is available once its content manager has contents.
package com.intellij.ide.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentManager

object ContentManagerWatcher {
  @JvmStatic
  fun watchContentManager(toolWindow: ToolWindow, contentManager: ContentManager) {
    toolWindow.isAvailable = contentManager.contentCount > 0
    contentManager.addContentManagerListener { toolWindow.isAvailable = true }
  }
}
