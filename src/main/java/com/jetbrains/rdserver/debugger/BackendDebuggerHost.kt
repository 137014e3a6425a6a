package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession

object BackendDebuggerHost {
  /** A remote client's debugger is shown through the backend's controls (lux); the host's own user has the host's debugger. */
  fun useLuxDebugger(session: ClientAppSession): Boolean = session.isRemote
}
