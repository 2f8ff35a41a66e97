// Stand-in for the rd framework's calls and tasks (com.jetbrains.rd.framework.impl): a call reaches the
// handler that the other side set; a task completes once with a result.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import kotlinx.coroutines.CompletableDeferred

class RdTask<T> {
  val result = OptProperty<RdTaskResult<T>>()
  private val deferred = CompletableDeferred<RdTaskResult<T>>()

  private fun complete(value: RdTaskResult<T>) {
    if (deferred.complete(value)) result.set(value)
  }

  fun set(value: T) = complete(RdTaskResult.Success(value))
  fun fault(error: Throwable) = complete(RdTaskResult.Fault(error))
  fun cancel() = complete(RdTaskResult.Cancelled())
  val isCompleted: Boolean get() = deferred.isCompleted

  suspend fun await(): T = deferred.await().unwrap()
  fun awaitBlocking(timeoutMs: Long = 10_000): T {
    val latch = java.util.concurrent.CountDownLatch(1)
    deferred.invokeOnCompletion { latch.countDown() }
    check(latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) { "Task did not complete" }
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return deferred.getCompleted().unwrap()
  }

  companion object {
    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().also { it.set(value) }
    fun <T> faulted(error: Throwable): RdTask<T> = RdTask<T>().also { it.fault(error) }
  }
}

/** A call: one side sets the handler, the other starts it with a request. */
open class RdCall<TReq, TRes> {
  @Volatile private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) { this.handler = handler }
  fun setSync(handler: (TReq) -> TRes) = set { _, request ->
    try { RdTask.fromResult(handler(request)) } catch (e: Throwable) { RdTask.faulted(e) }
  }
  val isBound: Boolean get() = handler != null

  /**
   * In this stub, the handler runs at once on the caller's thread in the same process, and the
   * caller gets the handler's own task back. In rd, the request goes over the protocol to the
   * handler set on the other side.
   */
  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> =
    (handler ?: error("No handler is set for the call")).invoke(lifetime, request)
  fun start(request: TReq): RdTask<TRes> = start(Lifetime.Eternal, request)
  fun sync(request: TReq): TRes = start(request).awaitBlocking()
  suspend fun startSuspending(request: TReq): TRes = start(request).await()
  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes = start(lifetime, request).await()
}
