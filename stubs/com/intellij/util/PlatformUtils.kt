// Stand-in for the IDE host's PlatformUtils (com.intellij.util): which IDE this is, from the platform prefix property.
package com.intellij.util

object PlatformUtils {
  const val PLATFORM_PREFIX_KEY = "idea.platform.prefix"
  @JvmStatic fun getPlatformPrefix(): String = System.getProperty(PLATFORM_PREFIX_KEY, "Idea")
  @JvmStatic fun isCLion(): Boolean = getPlatformPrefix() == "CLion"
  @JvmStatic fun isAppCode(): Boolean = getPlatformPrefix() == "AppCode"
}
