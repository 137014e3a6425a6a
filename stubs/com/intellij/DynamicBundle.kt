// Stand-in for the host IDE's message bundles: a key's text from the bundle's properties, else the key, formatted with its parameters.
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

open class DynamicBundle(private val path: String) {
  private val bundle: ResourceBundle? by lazy {
    try {
      ResourceBundle.getBundle(path)
    }
    catch (e: MissingResourceException) {
      null
    }
  }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: key
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
