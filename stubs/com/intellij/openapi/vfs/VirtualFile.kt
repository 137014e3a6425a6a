// Stand-in for the host IDE's virtual files: a file of the local file system, by its path.
package com.intellij.openapi.vfs

import java.nio.file.Path

data class VirtualFile(private val path: Path) {
  fun toNioPath(): Path = path
}
