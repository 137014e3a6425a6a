/*
 * Stands in for the host in tests: it opens temporary projects and connects client sessions to
 * them. Opened projects are kept in a list so close can close them. Every session is started under
 * one shared lifetime, so close ends all of them at once. onEdt runs a block on the event dispatch
 * thread and returns its value, or throws its exception, on the caller's thread.
 */
package com.jetbrains.rdserver

import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.split.connection.h.ClientCapabilities
import com.intellij.platform.split.connection.h.WireProtocol
import com.intellij.platform.split.connection.h.z
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.tracing.SessionHost
import java.awt.EventQueue
import java.nio.file.Files

/** Plays the host for tests: opens projects and connects clients through the handshake as the connect attempt does; [close] undoes it all. */
class TestHost : AutoCloseable {
  private val opened = ArrayList<Project>()
  private val lifetime = LifetimeDefinition()
  private var clients = 0

  fun openProject(): Project = ProjectManager.openProject(Files.createTempDirectory("test-project")).also { opened += it }

  /**
   * By default the first opened project is used, and one is opened if none exists. Default ids
   * count up per host: client-1, client-2, and so on.
   */
  fun connect(type: ClientType, project: Project = opened.firstOrNull() ?: openProject(), id: String = "client-${++clients}"): RemoteProjectSessionImpl {
    val wire = z(id, id, WireProtocol(Protocol(id), ClientCapabilities(true)))
    // The last argument is true only for a GUEST client. The `!!` makes a null session fail the
    // call.
    return SessionHost(project) { true }.startSession(lifetime, wire, EdtScheduler, type == ClientType.GUEST).get()!!
  }

  override fun close() {
    // The lifetime ends before the projects close, so no session outlives its project.
    lifetime.terminate()
    opened.forEach { ProjectManager.closeProject(it) }
  }
}

/** Runs [action] on the EDT and waits for its result. */
fun <T> onEdt(action: () -> T): T {
  // A call already on the EDT runs directly, since EventQueue.invokeAndWait throws when it is
  // called from the dispatch thread.
  if (EventQueue.isDispatchThread()) return action()
  var result: Result<T>? = null
  // runCatching keeps an exception from the block, so getOrThrow rethrows it on the calling thread
  // instead of on the EDT.
  EventQueue.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}
