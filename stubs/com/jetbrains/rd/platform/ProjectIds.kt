// Stand-in for the shared library's project ids: each open project gets one id, by which clients name it.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID

private val rdProjectIdKey = Key.create<RdProjectId>("rdProjectId")

fun Project.getOrCreateRdProjectId(): RdProjectId = synchronized(this) {
  getUserData(rdProjectIdKey) ?: RdProjectId(UUID.randomUUID().toString()).also { putUserData(rdProjectIdKey, it) }
}

val Project.rdProjectId: RdProjectId get() = getOrCreateRdProjectId()

fun toProject(id: RdProjectId): Project? = ProjectManager.openProjects.firstOrNull { it.getUserData(rdProjectIdKey) == id }
