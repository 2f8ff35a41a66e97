// Stand-in for the IDE host's agreement document version (com.intellij.ide.gdpr): major.minor.
package com.intellij.ide.gdpr

data class Version(val major: Int, val minor: Int) {
  override fun toString() = "$major.$minor"
}
