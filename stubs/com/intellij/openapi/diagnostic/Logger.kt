// Stand-in for the IDE host's logger (com.intellij.openapi.diagnostic): writes to stderr and hands each
// record to the listeners that the host (or a test) added.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CopyOnWriteArrayList

class Logger private constructor(val category: String) {
  enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }
  class Record(val level: Level, val category: String, val message: String, val throwable: Throwable?)

  val isDebugEnabled: Boolean get() = debugEnabled
  /**
   * Trace follows the one global debug switch here, while the platform enables debug and trace
   * separately for each category.
   */
  val isTraceEnabled: Boolean get() = debugEnabled

  fun trace(message: String) = log(Level.TRACE, message, null)
  fun trace(t: Throwable) = log(Level.TRACE, t.toString(), t)
  fun debug(message: String) = log(Level.DEBUG, message, null)
  fun debug(message: String, t: Throwable?) = log(Level.DEBUG, message, t)
  fun info(message: String) = log(Level.INFO, message, null)
  fun info(message: String, t: Throwable?) = log(Level.INFO, message, t)
  fun warn(message: String) = log(Level.WARN, message, null)
  fun warn(message: String, t: Throwable?) = log(Level.WARN, message, t)
  fun warn(t: Throwable) = log(Level.WARN, t.toString(), t)
  fun error(message: String) = log(Level.ERROR, message, null)
  fun error(message: String, t: Throwable?) = log(Level.ERROR, message, t)
  fun error(t: Throwable) = log(Level.ERROR, t.toString(), t)
  fun error(message: String, vararg details: String) = log(Level.ERROR, message + details.joinToString(prefix = " ", separator = " "), null)

  private fun log(level: Level, message: String, t: Throwable?) {
    // Records below INFO still reach the listeners when debug is off, and only the stderr line is
    // skipped.
    if (level < Level.INFO && !debugEnabled) { listeners.forEach { it(Record(level, category, message, t)) }; return }
    System.err.println("[$level] $category: $message" + (t?.let { " ($it)" } ?: ""))
    listeners.forEach { it(Record(level, category, message, t)) }
  }

  companion object {
    @JvmStatic var debugEnabled: Boolean = System.getProperty("logger.debug").toBoolean()
    val listeners = CopyOnWriteArrayList<(Record) -> Unit>()
    @JvmStatic fun getInstance(clazz: Class<*>): Logger = Logger("#" + clazz.name)
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
fun logger(category: String): Logger = Logger.getInstance(category)
fun fileLogger(): Logger = Logger.getInstance("#file")

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }
inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }

/** The value, or null with the failure logged as an error. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = getOrElse { e ->
  if (e is java.util.concurrent.CancellationException) throw e
  logger.error(e)
  null
}
fun <T> Result<T>.getOrLogException(action: (Throwable) -> Unit): T? = getOrElse { e -> action(e); null }
