// Stand-in for the rd platform's tree walks (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

object TreeTraverse {
  /** Every node below [root] (not the root itself), depth first. */
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): Sequence<T> = sequence {
    for (child in children(root)) {
      yield(child)
      yieldAll(descendantsDfs(child, children))
    }
  }

  /** [node] and its ancestors up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
