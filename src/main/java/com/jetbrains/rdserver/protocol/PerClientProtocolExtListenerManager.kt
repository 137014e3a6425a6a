package com.jetbrains.rdserver.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.ViewableMap

/** The clients' project sessions whose protocol messages reach the listeners of protocol extensions, with their solution. */
class PerClientProtocolExtListenerManager {
  val delivering: ViewableMap<ClientProjectSession, Solution> = ViewableMap()

  fun startDeliveringMessages(session: ClientProjectSession, solution: Solution) {
    synchronized(delivering) { delivering[session] = solution }
    Disposer.register(session) { synchronized(delivering) { delivering.remove(session) } }
  }
}
