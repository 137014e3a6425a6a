// Stand-in for the protocol's diagnostics model: log transfers and machine fingerprints between the backend and a client.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID

/** A log file sent through the file transmission under this name and id. */
data class LogFileData(val name: String, val uuid: UUID)

data class FingerprintsData(val fingerprints: List<String>)

class DiagnosticsModel {
  /** The backend asks the client for its log: the client answers the file it offers, or null. */
  val getLog = RdCall<Unit, LogFileData?>()

  /** The client asks for the backend's logs (of the project it names): the backend answers the file it sends, or null. */
  val getBackendLogs = RdCall<RdProjectId?, LogFileData?>()

  /** The client asks for the fingerprints of the backend's machine. */
  val getFingerprints = RdCall<Unit, FingerprintsData>()
}

val IProtocol.diagnosticsModel: DiagnosticsModel get() = getOrCreateExtension("diagnosticsModel") { DiagnosticsModel() }
