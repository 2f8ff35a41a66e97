// Stand-in for the IDE host's ExceptionUtil (com.intellij.util).
package com.intellij.util

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtil {
  /** The throwable with its stack trace, as printed. */
  @JvmStatic fun getThrowableText(t: Throwable): String = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
}
