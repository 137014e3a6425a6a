// Stand-in for the host IDE's registry: string settings by key, read as flags or strings.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(private val key: String) {
  /**
   * An unset key reads as an empty string and false here, where the IDE's Registry throws for a
   * key it does not know.
   */
  fun asString(): String = Registry.values[key] ?: ""
  fun asBoolean(): Boolean = asString().toBoolean()
  fun setValue(value: String) {
    Registry.values[key] = value
  }
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()

  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = values[key]?.toBoolean() ?: defaultValue

  @JvmStatic
  fun stringValue(key: String): String = get(key).asString()
}
