package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.util.idea.LifetimedService
import kotlinx.coroutines.CoroutineScope

/** A client's patch engine, with the scope its patch sessions run in for as long as the client's session lives. */
class BackendPatchEngineHost : LifetimedService() {
  val engine: RdPatchEngine = RdPatchEngine()

  val scope: CoroutineScope get() = serviceLifetime.coroutineScope

  companion object {
    fun getInstance(session: ClientAppSession): BackendPatchEngineHost = session.service()
  }
}

fun getEngine(session: ClientAppSession): RdPatchEngine = BackendPatchEngineHost.getInstance(session).engine
