// Stand-in for the host IDE's update session: updates presentations of actions and children of groups once, keeping them in caches.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation

interface SuspendingUpdateSession {
  suspend fun presentation(action: AnAction): Presentation
  suspend fun children(group: ActionGroup): List<AnAction>
}

interface SuspendingUpdateSessionInternal : SuspendingUpdateSession {
  /** Hands each cached value to [visitor] with its action and its key: "presentation" or "children". */
  fun visitCaches(visitor: (AnAction, String, Any) -> Unit)
}

class SuspendingUpdateSessionImpl(private val dataContext: DataContext) : SuspendingUpdateSessionInternal {
  private val caches = LinkedHashMap<Pair<AnAction, String>, Any>()

  override suspend fun presentation(action: AnAction): Presentation = cached(action, "presentation") {
    action.templatePresentation.clone().also { action.update(AnActionEvent(dataContext, it)) }
  }

  override suspend fun children(group: ActionGroup): List<AnAction> = cached(group, "children") {
    group.getChildren(AnActionEvent(dataContext, group.templatePresentation.clone())).toList()
  }

  override fun visitCaches(visitor: (AnAction, String, Any) -> Unit) {
    synchronized(caches) { caches.entries.toList() }.forEach { (key, value) -> visitor(key.first, key.second, value) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T : Any> cached(action: AnAction, key: String, compute: () -> T): T =
    synchronized(caches) { caches.getOrPut(action to key, compute) as T }
}
