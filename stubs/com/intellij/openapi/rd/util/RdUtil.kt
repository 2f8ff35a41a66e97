// Stand-in for the IDE host's coroutine helpers on lifetimes (com.intellij.openapi.rd.util).
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Runs [action] on the UI thread while the lifetime lives. */
fun Lifetime.launchOnUi(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope.launch(Dispatchers.EDT + ClientId.current.asContextElement(), start, action)

/** Handles each value in a coroutine on the UI thread (the protocol's scheduler), one after another in the order
 *  they came, under the adviser's client id. */
fun <T> ISource<T>.adviseSuspendPreserveClientId(lifetime: Lifetime, handler: suspend (T) -> Unit) {
  val clientId = ClientId.current
  val queue = Channel<T>(Channel.UNLIMITED)
  lifetime.coroutineScope.launch(Dispatchers.EDT + clientId.asContextElement()) {
    for (value in queue) handler(value)
  }
  advise(lifetime) { queue.trySend(it) }
  lifetime.onTermination { queue.close() }
}
