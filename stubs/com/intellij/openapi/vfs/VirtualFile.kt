// Stand-in for the IDE host's virtual files (com.intellij.openapi.vfs): files of the local disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(val nioPath: Path) {
  val path: String get() = nioPath.toString().replace('\\', '/')
  val name: String get() = nioPath.fileName?.toString() ?: path
  val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  val isValid: Boolean get() = Files.exists(nioPath)
  val parent: VirtualFile? get() = nioPath.parent?.let { VirtualFile(it) }
  /**
   * The requestor is ignored here, while in the IDE it is carried by the file events that the
   * deletion fires.
   */
  fun delete(@Suppress("UNUSED_PARAMETER") requestor: Any?) { nioPath.toFile().deleteRecursively() }
  override fun equals(other: Any?) = other is VirtualFile && other.nioPath == nioPath
  override fun hashCode() = nioPath.hashCode()
  override fun toString() = "file://$path"
}

object LocalFileSystem {
  @JvmStatic fun getInstance(): LocalFileSystem = this
  fun findFileByIoFile(file: java.io.File): VirtualFile? = file.toPath().toAbsolutePath().takeIf { Files.exists(it) }?.let { VirtualFile(it) }
}

fun VirtualFile.isAncestorOf(file: VirtualFile): Boolean = file.nioPath.startsWith(nioPath)
