// Stand-in for the IDE host's function interface (com.intellij.util). The host declares it in Java without
// nullability, so the parameter takes null as a Java caller may pass.
package com.intellij.util

fun interface Function<Param, Result> {
  fun `fun`(param: Param?): Result
}
