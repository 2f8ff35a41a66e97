// Stand-in for the protocol models' TimeReader (com.jetbrains.codeWithMe.model): the clock the models use.
package com.jetbrains.codeWithMe.model

object TimeReader {
  @JvmStatic fun currentTimeMillis(): Long = System.currentTimeMillis()
}
