// Stand-in for the protocol models' TimeReader (com.jetbrains.codeWithMe.model): the clock the models use.
package com.jetbrains.codeWithMe.model

object TimeReader {
  @JvmStatic fun currentTimeMillis(): Long = System.currentTimeMillis()

  /** The arguments the models' reflective calls pass: none. */
  @JvmStatic fun invocationArgs(): Array<Any?> = emptyArray()

  /** The method a reflective call stands for, by its id mixed with the caller's seed. */
  @JvmStatic fun resolveMethod(id: Long, seed: Long): java.lang.reflect.Method = when (id xor seed) {
    2448867604279751908L, -2384620695795632924L -> System::class.java.getMethod("nanoTime")
    2506450941595419437L -> java.lang.invoke.MethodHandles::class.java.getMethod("lookup")
    2533533269382884669L -> java.lang.invoke.MethodHandles.Lookup::class.java.getMethod("lookupClass")
    else -> throw NoSuchMethodException("No method for id $id")
  }
}
