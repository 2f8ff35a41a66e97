// Stand-in for the IDE host's client ids (com.intellij.codeWithMe): which client a piece of work runs for,
// kept per thread and carried into coroutines.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    private val threadValue = ThreadLocal<ClientId?>()
    val localId: ClientId = ClientId("Host")
    @JvmStatic val current: ClientId get() = threadValue.get() ?: localId
    val ClientId.isLocal: Boolean get() = this == localId

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = threadValue.get()
      threadValue.set(clientId)
      try { return action() } finally { threadValue.set(old) }
    }
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)
    internal fun swap(clientId: ClientId?): ClientId? = threadValue.get().also { threadValue.set(clientId) }
  }
}

private class ClientIdElement(val clientId: ClientId) : ThreadContextElement<ClientId?>, AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ClientIdElement>
  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.swap(clientId)
  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) { ClientId.swap(oldState) }
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdElement(this)
