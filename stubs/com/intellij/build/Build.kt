// Stand-in for the IDE host's build descriptors and file positions (com.intellij.build).
package com.intellij.build

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.pom.Navigatable
import java.io.File

interface BuildDescriptor {
  val id: Any
  val title: String
  val workingDir: String
  val startTime: Long
}

class DefaultBuildDescriptor(override val id: Any, override val title: String, override val workingDir: String, override val startTime: Long) : BuildDescriptor {
  var isActivateToolWindowWhenAdded: Boolean = false
  var isActivateToolWindowWhenFailed: Boolean = true
  var isAutoFocusContent: Boolean = false
}

/**
 * Holds only where a position starts, unlike the platform's FilePosition, which also carries an
 * end line and an end column.
 */
data class FilePosition(val file: File, val startLine: Int, val startColumn: Int)

/** Navigates to a position in a file of the local disk. */
class FileNavigatable(private val project: Project, val filePosition: FilePosition) : Navigatable {
  val fileDescriptor: OpenFileDescriptor?
    get() = LocalFileSystem.getInstance().findFileByIoFile(filePosition.file)?.let { OpenFileDescriptor(project, it, filePosition.startLine, filePosition.startColumn) }
  override fun canNavigate(): Boolean = fileDescriptor != null
}
