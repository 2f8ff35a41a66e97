// Stand-in for the IDE host's read actions (com.intellij.openapi.application): a non-blocking read action
// computes off the UI thread unless expired, then may finish on the UI thread.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Consumer

class NonBlockingReadAction<T> private constructor(
  private val task: Callable<T>,
  private val expired: List<() -> Boolean>,
  private val finish: Pair<ModalityState, Consumer<in T>>?,
) {
  internal constructor(task: Callable<T>) : this(task, emptyList(), null)

  private val isExpired: Boolean get() = expired.any { it() }

  fun expireWhen(condition: () -> Boolean): NonBlockingReadAction<T> = NonBlockingReadAction(task, expired + condition, finish)
  /** Documents of the stand-in host are always committed. */
  fun withDocumentsCommitted(@Suppress("UNUSED_PARAMETER") project: Project): NonBlockingReadAction<T> = this
  fun finishOnUiThread(modality: ModalityState, consumer: Consumer<in T>): NonBlockingReadAction<T> = NonBlockingReadAction(task, expired, modality to consumer)

  fun submit(executor: Executor): CompletableFuture<T> {
    val promise = CompletableFuture<T>()
    executor.execute {
      if (isExpired) { promise.cancel(false); return@execute }
      // The task runs once with no read lock, while the platform's version restarts it when a
      // write action interrupts it.
      val value = try { ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { task.call() }) }
                  catch (e: Throwable) { promise.completeExceptionally(e); return@execute }
      val (modality, consumer) = finish ?: run { promise.complete(value); return@execute }
      ApplicationManager.getApplication().invokeLater({ consumer.accept(value); promise.complete(value) }, modality) { isExpired }
    }
    return promise
  }
}

object ReadAction {
  @JvmStatic fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)
  @JvmStatic fun nonBlocking(task: Runnable): NonBlockingReadAction<Unit> = NonBlockingReadAction { task.run() }
}
