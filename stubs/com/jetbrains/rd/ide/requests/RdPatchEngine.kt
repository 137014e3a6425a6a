// Stand-in for the shared library's patch engine: gathers the patch items of one open session and hands each session on when it closes.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CopyOnWriteArrayList

class RdPatchSession(val details: String, val reason: ChangeReason, val commandClass: Class<*>?) {
  val items: MutableList<RdPatchItem> = CopyOnWriteArrayList()
  private val completed = CompletableDeferred<Unit>()

  fun pushChange(item: RdPatchItem) {
    items += item
  }

  suspend fun awaitCompleted() = completed.await()

  internal fun complete() = completed.complete(Unit)
}

class RdPatchSessionToken(val session: RdPatchSession)

class RdPatchEngine {
  @Volatile
  var currentSession: RdPatchSession? = null
    private set

  val currentChangeScope: RdPatchSession get() = currentSession ?: error("No patch session is open")

  /** Each session once it is closed, with all its items. */
  val closedSessions: Signal<RdPatchSession> = Signal()

  /** Opens a session that gathers items until it is closed; an open one is closed first when [closeOpen], else it goes on. */
  @Suppress("UNUSED_PARAMETER")
  fun openAccumulatingSession(closeOpen: Boolean, details: String, reason: ChangeReason, commandClass: Class<*>?,
                              session: ClientAppSession): RdPatchSessionToken {
    if (closeOpen) closeCurrentSession(details)
    val patchSession = currentSession ?: RdPatchSession(details, reason, commandClass).also { currentSession = it }
    return RdPatchSessionToken(patchSession)
  }

  @Suppress("UNUSED_PARAMETER")
  fun closeCurrentSession(details: String) {
    val session = currentSession ?: return
    currentSession = null
    session.complete()
    closedSessions.fire(session)
  }
}
