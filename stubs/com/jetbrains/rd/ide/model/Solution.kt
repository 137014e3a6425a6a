// Stand-in for the protocol's models: the per-project model (which the project's other models extend), patch items and their ids.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdExtensible
import com.jetbrains.rd.util.reactive.Property

class Solution(val name: String) : RdExtensible() {
  /** Whether the client has got the project's model. */
  val isLoaded: Property<Boolean> = Property(false)
}

data class RdProjectId(val value: Int)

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
