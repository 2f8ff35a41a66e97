// Stand-in for the IDE host's message bus (com.intellij.util.messages): a topic's publisher calls every
// handler that a connection subscribed, until the connection is disconnected.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
  override fun toString() = displayName
  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)
  fun connect(parent: Disposable): MessageBusConnection = connect().also { Disposer.register(parent, it) }

  internal fun add(topic: Topic<*>, handler: Any) = subscribers.add(topic to handler)
  /**
   * Removal goes by handler identity across every topic, so a handler object subscribed through
   * two connections loses both subscriptions when either connection disconnects. The platform's
   * bus drops only the disconnecting connection's subscriptions.
   */
  internal fun remove(handler: Any) = subscribers.removeIf { it.second === handler }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
    if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
      "hashCode" -> System.identityHashCode(proxy); "equals" -> proxy === args?.get(0); else -> "Publisher($topic)"
    }
    for ((t, handler) in subscribers) {
      if (t == topic) try { method.invoke(handler, *(args ?: emptyArray())) } catch (e: java.lang.reflect.InvocationTargetException) { throw e.targetException }
    }
    null
  } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val handlers = ArrayList<Any>()
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) { handlers.add(handler); bus.add(topic, handler) }
  fun disconnect() { handlers.forEach { bus.remove(it) }; handlers.clear() }
  override fun dispose() = disconnect()
}
