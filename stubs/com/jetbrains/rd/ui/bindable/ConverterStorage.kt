// Stand-in for the shared library's per-session store of converted components: each gets an id its client model carries.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConverterStorage {
  private val lastId = AtomicInteger()
  private val ids = ConcurrentHashMap<Component, Int>()
  private val components = ConcurrentHashMap<Int, Component>()

  /** Keeps [component] under a new id, set as the [model]'s data id, for the [lifetime]. */
  fun storeComponent(component: Component, model: BeControl, lifetime: Lifetime) {
    val id = lastId.incrementAndGet()
    model.dataId.set(id)
    ids[component] = id
    components[id] = component
    lifetime.onTermination {
      components.remove(id)
      ids.remove(component, id)
    }
  }

  fun tryGetComponentByDataId(id: Int): Component? = components[id]

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): ConverterStorage = session.service()

    @JvmStatic
    fun getComponentId(component: Component?, session: ClientAppSession): Int? = component?.let { getInstance(session).ids[it] }
  }
}
