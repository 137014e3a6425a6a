// Stand-in for the split-connection transport's wires (short obfuscated names kept), in-process: wires, their protocol and flow, connect answers.
package com.intellij.platform.split.connection.h

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property

/** The answer a wire gets to its connect. */
enum class w { ACCEPTED, PASSWORD_REQUIRED, USER_DECLINED, GUEST_LIMIT_REACHED, DECLINED }

/** A state of a wire's flow; [g.Q] and [s.Q] are the connected ones, any other state ends the connection. */
open class n

class g : n() {
  companion object {
    @JvmField
    val Q = g()
  }
}

class s : n() {
  companion object {
    @JvmField
    val Q = s()
  }
}

/** What the client's end of a wire can do: [u] tells whether it can confirm the connection. */
class ClientCapabilities(private val canConfirm: Boolean) {
  fun u(): Boolean = canConfirm
}

/** A wire's protocol: the rd protocol the client's models travel on, and the wire's flow, connected at first. */
class WireProtocol(val protocol: IProtocol, private val capabilities: ClientCapabilities) {
  val flow: Property<n> = Property(g.Q)

  fun u(): ClientCapabilities = capabilities

  fun advise(lifetime: Lifetime, handler: (n) -> Unit) = flow.advise(lifetime, handler)
}

/** A wire one client connects over, with the client's name and id. */
class z(val remoteName: String, val remoteId: String, private val protocol: WireProtocol) {
  fun u(): WireProtocol = protocol

  override fun toString(): String = "wire of $remoteName"
}
