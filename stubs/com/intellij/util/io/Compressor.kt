// Stand-in for the host IDE's archive writers: a zip file written with java.util.zip.
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class Compressor : Closeable {
  class Zip(file: File) : Compressor() {
    private val output = ZipOutputStream(file.outputStream())

    fun addFile(entryName: String, content: InputStream) {
      output.putNextEntry(ZipEntry(entryName))
      content.copyTo(output)
      output.closeEntry()
    }

    /** Adds the files of [directory] and its subfolders under their paths relative to it. */
    fun addDirectory(directory: File) {
      directory.walk().filter { it.isFile }.forEach { file ->
        file.inputStream().use { addFile(file.relativeTo(directory).invariantSeparatorsPath, it) }
      }
    }

    override fun close() = output.close()
  }
}
