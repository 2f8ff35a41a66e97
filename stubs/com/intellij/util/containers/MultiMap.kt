// Stand-in for the IDE host's MultiMap (com.intellij.util.containers): a map from a key to a list of values.
package com.intellij.util.containers

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableList<V>>()

  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()
  fun putValue(key: K, value: V) { map.getOrPut(key) { ArrayList() }.add(value) }
  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries

  /** Removes one value; the key goes with its last value. */
  fun remove(key: K, value: V): Boolean {
    val values = map[key] ?: return false
    val removed = values.remove(value)
    if (values.isEmpty()) map.remove(key)
    return removed
  }
}
