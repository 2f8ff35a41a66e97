// Stand-in for the IDE host's util basics (com.intellij.openapi.util): Disposer's parent/child tree,
// keys and user data holders.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  fun newDisposable(): Disposable = newDisposable("newDisposable")
  fun newDisposable(name: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = name
  }
  fun newDisposable(parent: Disposable, name: String = "newDisposable"): Disposable = newDisposable(name).also { register(parent, it) }

  /**
   * A child registered under an already disposed parent is disposed at once here, whereas the
   * platform throws IncorrectOperationException.
   */
  fun register(parent: Disposable, child: Disposable) {
    val disposeNow = synchronized(this) {
      if (parent in disposed) true else { children.getOrPut(parent) { ArrayList() }.add(child); false }
    }
    if (disposeNow) dispose(child)
  }

  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  /** Disposes the children first (last registered first), then the object itself; once. */
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    synchronized(this) { children.values.forEach { it.remove(disposable) } }
    disposable.dispose()
  }
}

class Key<T>(private val name: String) {
  override fun toString() = name
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
  fun set(holder: UserDataHolder?, value: T?) { holder?.putUserData(this, value) }
  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }
}

fun interface Computable<T> {
  fun compute(): T
}
