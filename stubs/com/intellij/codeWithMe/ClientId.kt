// Stand-in for the host IDE's client ids: the client on whose behalf the current thread or coroutine works.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Holds the current client id per thread, localId when unset; withClientId and the coroutine
 * element each set it and later restore the previous value.
 */
data class ClientId(val value: String) {
  val isLocal: Boolean get() = this == localId

  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    val localId: ClientId = ClientId("Host")

    @JvmStatic
    val current: ClientId get() = currentId.get() ?: localId

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }

    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)

    fun coroutineContext(): CoroutineContext = current.asContextElement()
  }

  internal class Element(private val clientId: ClientId) : ThreadContextElement<ClientId?> {
    object Key : CoroutineContext.Key<Element>

    override val key: CoroutineContext.Key<*> get() = Key

    override fun updateThreadContext(context: CoroutineContext): ClientId? = currentId.get().also { currentId.set(clientId) }

    override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) = currentId.set(oldState)
  }
}

fun ClientId.asContextElement(): CoroutineContext.Element = ClientId.Element(this)
