// Stand-in for the host IDE's remote development helpers: copying a zip file's entries into an archive.
package com.intellij.remoteDev.util

import com.intellij.util.io.Compressor
import java.nio.file.Path
import java.util.zip.ZipFile

/** Adds every file of the zip at [zip] to this archive, under [prefix]. */
fun Compressor.Zip.addAllFromZip(zip: Path, prefix: String) {
  ZipFile(zip.toFile()).use { file ->
    for (entry in file.entries()) {
      if (entry.isDirectory) continue
      file.getInputStream(entry).use { addFile(if (prefix.isEmpty()) entry.name else "$prefix/${entry.name}", it) }
    }
  }
}
