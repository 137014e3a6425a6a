// Stand-in for the split-connection transport's connection config (short obfuscated name kept), in-process: where clients' wires arrive.
package com.intellij.platform.split.connection.h.u.u

import com.intellij.platform.split.connection.h.z
import kotlinx.coroutines.channels.Channel

class h {
  private val wires = Channel<z>(Channel.UNLIMITED)

  /** The client's end: hands its wire to the backend. */
  fun offer(wire: z) {
    wires.trySend(wire)
  }

  /** The backend's end: waits for the next wire. */
  suspend fun accept(): z = wires.receive()
}
