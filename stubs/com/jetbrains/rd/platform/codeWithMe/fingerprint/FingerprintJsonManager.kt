// Stand-in for the shared library's machine fingerprints: read from the JSON file kept in the host's system folder.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class MachineFingerprint(val fingerprint: String)

class FingerprintJsonManager {
  val projectFingerprintFilePath: Path get() = Path.of(PathManager.getSystemPath(), "fingerprints.json")

  /** The `"fingerprint"` values of the file at [path]; a file that can't be read gives none when [ignoreErrors]. */
  fun getFingerprints(path: Path, ignoreErrors: Boolean): List<MachineFingerprint> {
    val text = try {
      Files.readString(path)
    }
    catch (e: IOException) {
      if (ignoreErrors) return emptyList() else throw e
    }
    return Regex("\"fingerprint\"\\s*:\\s*\"([^\"]*)\"").findAll(text).map { MachineFingerprint(it.groupValues[1]) }.toList()
  }
}
