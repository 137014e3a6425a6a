// Stand-in for the shared rd library's lifetimes: nested, terminable scopes with termination actions and a coroutine scope.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  internal var alive: Boolean = true

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  /** Runs [action] when this lifetime ends; an already ended lifetime runs it at once. */
  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (alive) {
        actions += action
        return
      }
    }
    action()
  }

  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    onTermination { nested.terminate() }
    return nested
  }

  /** Runs [opening] and, when this lifetime ends, [terminationAction] with its result; nothing when it has ended. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: (T) -> Unit): T? {
    if (!alive) return null
    val value = opening()
    onTermination { terminationAction(value) }
    return value
  }

  internal fun terminateLifetime(): Boolean {
    val toRun = synchronized(actions) {
      if (!alive) return false
      alive = false
      actions.toList().also { actions.clear() }
    }
    toRun.asReversed().forEach { it() }
    return true
  }

  companion object {
    val eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate(): Boolean = terminateLifetime()
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive

@JvmName("isAliveOf")
fun isAlive(lifetime: Lifetime): Boolean = lifetime.alive

@JvmName("isNotAliveOf")
fun isNotAlive(lifetime: Lifetime): Boolean = !lifetime.alive
