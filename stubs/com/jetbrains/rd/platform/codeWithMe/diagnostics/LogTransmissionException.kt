// Stand-in for the shared library's log transfer helpers: the failure of a transfer and the removal of temporary logs.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import java.nio.file.Path

class LogTransmissionException(message: String) : Exception(message)

/** Deletes this temporary file or folder with everything in it. */
fun Path.deleteTempDirectory() {
  toFile().deleteRecursively()
}
