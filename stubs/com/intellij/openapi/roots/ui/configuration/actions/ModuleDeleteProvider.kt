// Stand-in for the host IDE's delete provider of modules: removes the selected modules from the project.
package com.intellij.openapi.roots.ui.configuration.actions

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.module.ModuleManager

class ModuleDeleteProvider private constructor() : DeleteProvider {
  override fun deleteElement(dataContext: DataContext) {
    for (module in dataContext.getData(LangDataKeys.MODULE_CONTEXT_ARRAY).orEmpty()) {
      ModuleManager.getInstance(module.project).modules -= module
    }
  }

  companion object {
    private val instance = ModuleDeleteProvider()

    @JvmStatic
    fun getInstance(): ModuleDeleteProvider = instance
  }
}
