// Stand-in for the IDE host's SystemInfoRt (com.intellij.openapi.util): the kind of OS this runs on.
package com.intellij.openapi.util

object SystemInfoRt {
  private val osName: String = System.getProperty("os.name").lowercase()
  @JvmField val isWindows: Boolean = osName.startsWith("windows")
  @JvmField val isUnix: Boolean = !isWindows
}
