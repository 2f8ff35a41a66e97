// Stand-in for the IDE host's navigation targets (com.intellij.pom).
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean) {}
  fun canNavigate(): Boolean = false
}
