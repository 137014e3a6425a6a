// Stand-in for the shared library's project ids: the id under which the protocol knows a project, given on first use.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.concurrent.atomic.AtomicInteger

private val PROJECT_ID = Key.create<RdProjectId>("RdProjectId")
private val lastId = AtomicInteger()

fun Project.getOrCreateRdProjectId(): RdProjectId = synchronized(this) {
  getUserData(PROJECT_ID) ?: RdProjectId(lastId.incrementAndGet()).also { putUserData(PROJECT_ID, it) }
}
