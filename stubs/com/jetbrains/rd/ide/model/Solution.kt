// Stand-in for the protocol's per-project model, which the project's other models extend, project ids, file transmission and icons.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdExtensible
import com.jetbrains.rd.framework.impl.RdCall
import java.util.UUID

class Solution(val name: String) : RdExtensible()

/** The id by which the protocol names a project. */
data class RdProjectId(val value: String)

/** A file sent whole through the file transmission, under its name and id. */
data class FileTransmissionRequest(val name: String, val uuid: UUID)

class FileTransmission(val request: FileTransmissionRequest, val content: ByteArray)

class FileTransmissionModel {
  /** The backend sends a file: the client's handler receives it. */
  val sendFile = RdCall<FileTransmission, Unit>()

  /** The backend fetches a file the client offered under a request: the client's handler answers its content. */
  val receiveFile = RdCall<FileTransmissionRequest, ByteArray>()
}

val IProtocol.fileTransmissionModel: FileTransmissionModel get() = getOrCreateExtension("fileTransmissionModel") { FileTransmissionModel() }

/** An icon as the client draws it: its size and its pixels (ARGB, row by row). */
class IconModel(val width: Int, val height: Int, val pixels: IntArray)
