// Stand-in for the IDE host's PlatformUtils (com.intellij.util): which IDE this is, from the platform prefix property.
package com.intellij.util

object PlatformUtils {
  @JvmStatic fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "Idea")
  @JvmStatic fun isCLion(): Boolean = getPlatformPrefix() == "CLion"
  @JvmStatic fun isAppCode(): Boolean = getPlatformPrefix() == "AppCode"
}
