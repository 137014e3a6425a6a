// Stand-in for the host IDE's contents of a tool window: the content manager, its contents and its listeners.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import java.util.EventObject
import javax.swing.JComponent

/** One tab of a tool window: a component under a name. */
class Content(val component: JComponent?, val displayName: String?)

interface ContentManager : Disposable {
  val component: JComponent
  val contentCount: Int
  val selectedContent: Content?

  fun addContent(content: Content)

  fun addContentManagerListener(listener: ContentManagerListener)
}

class ContentManagerEvent(source: Any, val content: Content) : EventObject(source)

fun interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent)
}
