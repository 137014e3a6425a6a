// Stand-in for the host IDE's data manager: the data context of a component, from the data providers of it and its parents.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import java.awt.Component
import javax.swing.JComponent

class DataManager {
  /** The context knows the component and what the providers registered on it or its parents answer. */
  @Suppress("UNCHECKED_CAST")
  fun getDataContext(component: Component): DataContext = DataContext { dataId ->
    if (dataId == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) component
    else generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? JComponent)?.getClientProperty(PROVIDER)?.let { provider -> (provider as (String) -> Any?)(dataId) } }
  }

  companion object {
    private val instance = DataManager()
    private val PROVIDER = Any()

    @JvmStatic
    fun registerDataProvider(component: JComponent, provider: (String) -> Any?) = component.putClientProperty(PROVIDER, provider)

    @JvmStatic
    fun removeDataProvider(component: JComponent) = component.putClientProperty(PROVIDER, null)

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
