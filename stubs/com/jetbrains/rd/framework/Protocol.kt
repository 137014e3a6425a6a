// Stand-in for the shared rd library's protocol: an in-process connection whose models are created on first use.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap

/** A model that other models extend, each extension created once under its name. */
interface IRdExtensible {
  fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T
}

abstract class RdExtensible : IRdExtensible {
  private val extensions = ConcurrentHashMap<String, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T = extensions.computeIfAbsent(name) { create() } as T
}

interface IProtocol : IRdExtensible {
  val name: String
}

/** One client's connection, played in-process: the backend and the code playing the client share its models. */
class Protocol(override val name: String) : RdExtensible(), IProtocol
