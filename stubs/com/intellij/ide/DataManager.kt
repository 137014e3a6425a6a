// Stand-in for the host IDE's data manager: the data context of a component.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import java.awt.Component

class DataManager {
  /** The stand-in's components provide no data: their context knows the component alone. */
  fun getDataContext(component: Component): DataContext =
    DataContext { dataId -> component.takeIf { dataId == PlatformCoreDataKeys.CONTEXT_COMPONENT.name } }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
