// Stand-in for the IDE host's editor positions (com.intellij.openapi.editor): logical (in the document)
// and visual (on the screen) line and column.
package com.intellij.openapi.editor

data class LogicalPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansForward: Boolean = false)

data class VisualPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansRight: Boolean = false)
