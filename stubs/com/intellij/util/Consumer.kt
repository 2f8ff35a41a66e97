// Stand-in for the IDE host's consumer (com.intellij.util).
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}
