// Stand-in for the host IDE's virtual files: a file or folder on the local disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(private val file: Path) {
  val isDirectory: Boolean get() = Files.isDirectory(file)
  val parent: VirtualFile? get() = file.parent?.let { VirtualFile(it) }

  fun toNioPath(): Path = file

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.file == file
  override fun hashCode(): Int = file.hashCode()
  override fun toString(): String = file.toString()
}
