// Stand-in for the generated protocol models (com.jetbrains.rd.ide.model): the per-project model that
// holds project-level extensions, and the text control id that names an editor on both sides.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdExtensible

class ProjectModel(val projectName: String) : RdExtensible()

data class TextControlId(val documentId: String, val editorId: String) {
  override fun toString() = "$documentId/$editorId"
}
