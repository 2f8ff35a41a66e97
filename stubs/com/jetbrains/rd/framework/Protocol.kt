// Stand-in for the rd framework's protocol (com.jetbrains.rd.framework): the connection to one client,
// holding the protocol models as extensions that both sides share in this process.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Something that holds model extensions by class, created on first use. */
open class RdExtensible {
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = extensions.computeIfAbsent(clazz) { create() } as T
}

interface IProtocol {
  val name: String
  val extensible: RdExtensible
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = extensible.getOrCreateExtension(clazz, create)
}

class Protocol(override val name: String) : IProtocol {
  override val extensible = RdExtensible()
  override fun toString() = "Protocol($name)"
}

sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>()
  class Cancelled<out T> : RdTaskResult<T>()
  class Fault<out T>(val error: Throwable) : RdTaskResult<T>()

  fun unwrap(): T = when (this) {
    is Success -> value
    is Cancelled -> throw java.util.concurrent.CancellationException("Task cancelled")
    is Fault -> throw error
  }
}
