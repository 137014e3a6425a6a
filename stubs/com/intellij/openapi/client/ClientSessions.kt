// Stand-in for the host IDE's client sessions: one app session per client (the local user's among them) and its project sessions.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.ComponentManagerImpl
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientType {
  LOCAL, CONTROLLER, GUEST;

  val isOwner: Boolean get() = this != GUEST
}

enum class ClientKind {
  LOCAL, CONTROLLER, GUEST, OWNER, REMOTE, ALL;

  fun matches(type: ClientType): Boolean = when (this) {
    LOCAL -> type == ClientType.LOCAL
    CONTROLLER -> type == ClientType.CONTROLLER
    GUEST -> type == ClientType.GUEST
    OWNER -> type.isOwner
    REMOTE -> type != ClientType.LOCAL
    ALL -> true
  }
}

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val type: ClientType
  val name: String get() = clientId.value
  val isLocal: Boolean get() = type == ClientType.LOCAL
  val isRemote: Boolean get() = !isLocal
  val isController: Boolean get() = type == ClientType.CONTROLLER
  val isGuest: Boolean get() = type == ClientType.GUEST
  val isOwner: Boolean get() = type.isOwner
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

private class LocalAppSession : ComponentManagerImpl(), ClientAppSession {
  private val sessions = HashMap<Project, ClientProjectSession>()
  override val clientId: ClientId get() = ClientId.localId
  override val type: ClientType get() = ClientType.LOCAL
  override val projectSessions: List<ClientProjectSession>
    get() = synchronized(sessions) { ProjectManager.openProjects.map { sessions.getOrPut(it) { LocalProjectSession(it, this) } } }
}

private class LocalProjectSession(override val project: Project, override val appSession: ClientAppSession) : ComponentManagerImpl(), ClientProjectSession {
  override val clientId: ClientId get() = ClientId.localId
  override val type: ClientType get() = ClientType.LOCAL
}

class ClientSessionsManager {
  companion object {
    private val localSession: ClientAppSession = LocalAppSession()
    private val remoteSessions = CopyOnWriteArrayList<ClientAppSession>()

    /** Adds a connected client's session until [disposable] (usually the session itself) is disposed. */
    @JvmStatic
    fun registerAppSession(session: ClientAppSession, disposable: com.intellij.openapi.Disposable = session) {
      remoteSessions += session
      Disposer.register(disposable) { remoteSessions -= session }
    }

    @JvmStatic
    fun getAppSessions(kind: ClientKind): List<ClientAppSession> = (listOf(localSession) + remoteSessions).filter { kind.matches(it.type) }

    @JvmStatic
    fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? = getAppSessions(ClientKind.ALL).firstOrNull { it.clientId == clientId }

    @JvmStatic
    fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
      getAppSessions(kind).flatMap { it.projectSessions }.filter { it.project == project }
  }
}

object ClientSessionsUtil {
  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun getCurrentSession(application: Application): ClientAppSession = ClientSessionsManager.getAppSession(ClientId.current)!!
}

/** Runs [action] for each session of the [kind], under that session's client id. */
@Suppress("UnusedReceiverParameter")
fun Application.forEachSession(kind: ClientKind, action: (ClientAppSession) -> Unit) {
  for (session in ClientSessionsManager.getAppSessions(kind)) {
    ClientId.withClientId(session.clientId) { action(session) }
  }
}
