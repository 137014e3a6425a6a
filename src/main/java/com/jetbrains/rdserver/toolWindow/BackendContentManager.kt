/*
 * Holds a tool window's contents in a list but shows only the first one added, which becomes the
 * selected content. Later contents are only counted. Each addition is announced to the listeners,
 * and dispose drops the listeners.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** The contents of a [BackendToolWindow]; its component shows the selected one, the first added. */
class BackendContentManager(val toolWindow: BackendToolWindow) : ContentManager {
  /**
   * Copy-on-write lists let addContent iterate a snapshot even if a listener registers during the
   * loop.
   */
  private val contents = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  override val component: JComponent = ContentPanel()

  override val contentCount: Int get() = contents.size

  override var selectedContent: Content? = null
    private set

  override fun addContent(content: Content) {
    contents += content
    // Only the first content is selected and put in the panel. A first content without a component
    // is still selected, but the panel stays empty.
    if (selectedContent == null) {
      selectedContent = content
      content.component?.let { component.add(it) }
    }
    listeners.forEach { it.contentAdded(ContentManagerEvent(this, content)) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners += listener
  }

  override fun dispose() {
    listeners.clear()
  }

  private class ContentPanel : JPanel(BorderLayout()), ComponentWithEmptyText {
    override val emptyText = StatusText()
  }
}
