// Stand-in for the host IDE's settings dialog as its pages see it (found under its data key), and the pages' component creation.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import org.jetbrains.concurrency.Promise
import javax.swing.JComponent

abstract class Settings(val groups: List<ConfigurableGroup>) {
  protected abstract fun selectImpl(configurable: Configurable?): Promise<in Any>

  protected abstract fun getConfigurableWithInitializedUiComponentImpl(configurable: Configurable, initializeUiComponentIfNotYet: Boolean): Configurable?

  companion object {
    @JvmField
    val KEY: DataKey<Settings> = DataKey.create("options.editor")
  }
}

class ConfigurableCardPanel {
  companion object {
    /** Creates the page's component and loads the current settings into it. */
    @JvmStatic
    fun createConfigurableComponent(configurable: Configurable): JComponent? = configurable.createComponent()?.also { configurable.reset() }
  }
}
