// Stand-in for the IDE host's processor interface (com.intellij.util): false stops the processing.
package com.intellij.util

fun interface Processor<T> {
  fun process(t: T): Boolean
}
