// Stand-in for the IDE host's service container (com.intellij.openapi.components): a component manager
// creates each service on first request, passing itself (or its project/session) to the constructor.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManager : UserDataHolderBase(), Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val implementations = ConcurrentHashMap<Class<*>, Class<*>>()
  open val messageBus: MessageBus by lazy { MessageBus() }
  val coroutineScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
  @Volatile var isDisposed: Boolean = false
    private set

  /** Values that a service constructor may take, besides this manager. */
  protected open fun constructorArguments(): List<Any> = listOf(this, coroutineScope)

  /** The host's registration: requests for [api] get an instance of [impl]. */
  fun <T : Any> registerServiceImplementation(api: Class<T>, impl: Class<out T>) { implementations[api] = impl }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return it as T }
    synchronized(services) {
      services[serviceClass]?.let { return it as T }
      val instance = createInstance(implementations[serviceClass] ?: serviceClass)
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return instance as T
    }
  }

  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = serviceClass.cast(services[serviceClass])

  private fun createInstance(clazz: Class<*>): Any {
    clazz.kotlin.objectInstance?.let { return it }
    val args = constructorArguments()
    for (ctor in clazz.declaredConstructors.sortedByDescending { it.parameterCount }) {
      val values = ctor.parameterTypes.map { type -> args.firstOrNull { type.isInstance(it) } ?: break }
      if (values.size == ctor.parameterCount) {
        ctor.isAccessible = true
        return ctor.newInstance(*values.toTypedArray())
      }
    }
    error("No constructor of ${clazz.name} takes what ${this} offers")
  }

  override fun dispose() { isDisposed = true }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
/**
 * This returns without suspending, whereas the platform's version may suspend while the service is
 * created.
 */
suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)
inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().getService(T::class.java)
suspend inline fun <reified T : Any> serviceAsync(): T = service<T>()
