// Stand-in for the IDE host's shared executors (com.intellij.util.concurrency).
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val appExecutor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "AppExecutor").apply { isDaemon = true } }
  @JvmStatic fun getAppExecutorService(): ExecutorService = appExecutor
}
