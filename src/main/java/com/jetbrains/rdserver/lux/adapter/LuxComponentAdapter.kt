package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Disposer
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.Window
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * A window drawn on a client: the session that shows it, the drawing operations that wait to be sent,
 * and the id the client's references to it carry. It lives until [disposable] or its session is disposed.
 */
class LuxComponentAdapter(val window: Window, val session: ClientAppSession?) {
  val id: Int = nextId.incrementAndGet()
  val disposable: Disposable = Disposer.newDisposable()

  /** The drawing operations the window's peer recorded since the last flush. */
  val drawOperations = ConcurrentLinkedQueue<Any>()

  /** Whether the window is shown in a client's session. */
  val isBound: Boolean get() = session != null && !Disposer.isDisposed(disposable)

  init {
    session?.let { Disposer.register(it, disposable) }
    LuxHostService.getInstance().register(this)
  }

  fun drawOperationsCollected(): Int = drawOperations.size

  /** Sends the recorded operations on; with no renderer on the client's side here, they are dropped. */
  fun flush() = drawOperations.clear()

  private companion object {
    val nextId = AtomicInteger()
  }
}
