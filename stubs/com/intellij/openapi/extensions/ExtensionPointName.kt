// Stand-in for the IDE host's extension points (com.intellij.openapi.extensions): the host and plugins
// register extensions by point name; callers read them in registration order.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  private val list: MutableList<Any> get() = registered.getOrPut(name) { CopyOnWriteArrayList() }

  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = list.toList() as List<T>
  val extensions: Array<Any> get() = list.toTypedArray()
  fun getExtensions(): List<T> = extensionList
  /**
   * The area is ignored and the globally registered list returned, whereas the platform returns
   * the extensions registered in that area, such as a project's.
   */
  fun getExtensions(@Suppress("UNUSED_PARAMETER") area: Any?): List<T> = extensionList
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { runCatching { predicate(it) }.onFailure { LOG.error(it) }.getOrDefault(false) }
  fun forEachExtensionSafe(action: (T) -> Unit) = extensionList.forEach { runCatching { action(it) }.onFailure { e -> LOG.error(e) } }

  /** The host's (or a plugin's) registration, undone when [parent] is disposed. */
  fun point(): Point<T> = Point(this)
  class Point<T : Any>(private val ep: ExtensionPointName<T>) {
    fun registerExtension(extension: T, parent: Disposable) {
      ep.list.add(extension)
      Disposer.register(parent) { ep.list.remove(extension) }
    }
    fun registerExtension(extension: T) { ep.list.add(extension) }
  }

  override fun toString() = name

  companion object {
    private val LOG = Logger.getInstance(ExtensionPointName::class.java)
    private val registered = ConcurrentHashMap<String, MutableList<Any>>()
    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
