// Stand-in for the IDE host's Disposable (com.intellij.openapi).
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
