package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import java.awt.EventQueue
import java.nio.file.Files

/** Plays the host for tests: opens projects and connects clients as the example does; [close] undoes it all. */
class TestHost : AutoCloseable {
  private val opened = ArrayList<Project>()
  private val sessions = ArrayList<RemoteAppSessionImpl>()

  fun openProject(): Project = ProjectManager.openProject(Files.createTempDirectory("test-project")).also { opened += it }

  fun connect(type: ClientType, project: Project = opened.firstOrNull() ?: openProject(), id: String = "client-${sessions.size + 1}"): RemoteProjectSessionImpl {
    val appSession = RemoteAppSessionImpl(ClientId(id), type, Protocol(id))
    val projectSession = RemoteProjectSessionImpl(appSession, project, Solution(project.name))
    appSession.projectSessions += projectSession
    ClientSessionsManager.registerAppSession(appSession)
    sessions += appSession
    return projectSession
  }

  override fun close() {
    sessions.forEach { session -> session.projectSessions.forEach { Disposer.dispose(it) }; Disposer.dispose(session) }
    opened.forEach { ProjectManager.closeProject(it) }
  }
}

/** Runs [action] on the EDT and waits for its result. */
fun <T> onEdt(action: () -> T): T {
  if (EventQueue.isDispatchThread()) return action()
  var result: Result<T>? = null
  EventQueue.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}
