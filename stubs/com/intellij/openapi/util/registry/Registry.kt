// Stand-in for the IDE host's registry (com.intellij.openapi.util.registry): keys with values the host
// (or the user) sets; an unset key reads as false / empty.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

class RegistryValue(private val key: String) {
  /**
   * An unset key reads as false here, while the IDE's registry throws MissingResourceException for
   * a key it does not declare.
   */
  fun asBoolean(): Boolean = Registry.values[key].toBoolean()
  fun asString(): String = Registry.values[key] ?: ""
  fun asInteger(): Int = Registry.values[key]?.toIntOrNull() ?: 0
  fun setValue(value: String) { Registry.values[key] = value }
  fun setValue(value: Boolean) = setValue(value.toString())
  fun resetToDefault() { Registry.values.remove(key) }
}

class Registry {
  companion object {
    internal val values = ConcurrentHashMap<String, String>()
    private val instance = Registry()
    @JvmStatic fun getInstance(): Registry = instance
    @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
    @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
    @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = values[key]?.toBoolean() ?: defaultValue
    @JvmStatic fun stringValue(key: String): String = get(key).asString()
    @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
    @JvmStatic fun intValue(key: String, defaultValue: Int): Int = values[key]?.toIntOrNull() ?: defaultValue
  }
}
