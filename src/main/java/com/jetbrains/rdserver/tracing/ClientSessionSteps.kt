package com.jetbrains.rdserver.tracing

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

/** Joins the client's project session to its app session until [lifetime] ends, and tells [listener]. */
internal fun initializeSession(listener: RemoteClientSessionListener, lifetime: LifetimeDefinition, session: RemoteProjectSessionImpl) {
  session.appSession.projectSessions += session
  lifetime.onTermination {
    Disposer.dispose(session)
    Disposer.dispose(session.appSession)
  }
  listener.sessionInitialized(session)
}

/** Tells the client that its project's model is there. */
internal fun deliverSolution(solution: Solution) {
  solution.isLoaded.value = true
}

/** Attaches the client: its session joins the application's sessions, and [listener] is told. */
@Suppress("UNUSED_PARAMETER")
internal fun preloadAndAttach(listener: RemoteClientSessionListener, lifetime: LifetimeDefinition, session: RemoteProjectSessionImpl,
                              solution: Solution) {
  ClientSessionsManager.registerAppSession(session.appSession)
  listener.clientAttached(session)
}
