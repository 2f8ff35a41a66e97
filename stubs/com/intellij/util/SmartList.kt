// Stand-in for the IDE host's SmartList (com.intellij.util): a list made for few elements.
package com.intellij.util

class SmartList<E>() : ArrayList<E>(1) {
  constructor(element: E) : this() { add(element) }
}
