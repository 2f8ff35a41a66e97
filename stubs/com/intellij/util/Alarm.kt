// Stand-in for the IDE host's alarm (com.intellij.util): runs requests on the UI thread after a delay,
// until it (or its parent disposable) is disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

open class Alarm(parentDisposable: Disposable) : Disposable {
  private val requests = ArrayList<ScheduledFuture<*>>()
  @Volatile var isDisposed: Boolean = false
    private set

  init {
    Disposer.register(parentDisposable, this)
  }

  /**
   * The modality state is ignored here, while the IDE's alarm runs the request only once that
   * modality allows it.
   */
  fun addRequest(request: Runnable, delayMillis: Int, modalityState: ModalityState?) {
    if (isDisposed) return
    val future = scheduler.schedule({ SwingUtilities.invokeLater { if (!isDisposed) request.run() } }, delayMillis.toLong(), TimeUnit.MILLISECONDS)
    synchronized(requests) {
      requests.removeIf { it.isDone }
      requests.add(future)
    }
  }

  fun addRequest(request: Runnable, delayMillis: Int) = addRequest(request, delayMillis, null)

  fun cancelAllRequests(): Int = synchronized(requests) {
    requests.count { it.cancel(false) }.also { requests.clear() }
  }

  override fun dispose() {
    isDisposed = true
    cancelAllRequests()
  }

  companion object {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "Alarm").apply { isDaemon = true } }
  }
}
