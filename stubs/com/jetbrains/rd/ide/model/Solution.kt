// Stand-in for the protocol's models: the per-project model (which the project's other models extend), project ids, file transmission, patch items and their ids.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdExtensible
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property
import java.util.UUID

class Solution(val name: String) : RdExtensible() {
  /** Whether the client has got the project's model. */
  val isLoaded: Property<Boolean> = Property(false)
}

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

data class RdFileId(val value: Int)

enum class ChangeReason { UNDO_SPY_COMMAND }

/** An item of a patch session that the backend sends to a client's patch engine. */
abstract class RdPatchItem

class RdCmdItem(val descriptor: RdPatchCmdDescriptor) : RdPatchItem()

abstract class RdPatchCmdDescriptor(val projectId: RdProjectId)

class RdPatchCmdDescriptorStart(val name: String, val groupId: RdCmdGroupId?, projectId: RdProjectId) : RdPatchCmdDescriptor(projectId)

class RdPatchCmdDescriptorUpdate(val name: String, val groupId: RdCmdGroupId?, projectId: RdProjectId) : RdPatchCmdDescriptor(projectId)

class RdPatchCmdDescriptorFinish(projectId: RdProjectId) : RdPatchCmdDescriptor(projectId)

class RdPatchUndoableActionUpdate(val type: String, val fileIds: List<RdFileId>?, val isGlobal: Boolean, projectId: RdProjectId) :
  RdPatchCmdDescriptor(projectId)

/** The group under which a client merges a command with the ones before it for undo. */
abstract class RdCmdGroupId

class RdTrnspGroupId : RdCmdGroupId()

class RdEdtGroupId : RdCmdGroupId()

class RdDelGroupId : RdCmdGroupId()

data class RdStringGroupId(val value: String) : RdCmdGroupId()

data class RdIntGroupId(val value: Int) : RdCmdGroupId()

data class RdDocGroupId(val fileId: RdFileId) : RdCmdGroupId()

data class RdUndoGroupId(val textControlId: String?, val isUndo: Boolean) : RdCmdGroupId()
