// Stand-in for the host IDE's alarm: requests run once on the EDT after a delay, dropped when the alarm is disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import javax.swing.Timer

open class Alarm(parentDisposable: Disposable) : Disposable {
  private val timers = ArrayList<Timer>()

  val isDisposed: Boolean get() = Disposer.isDisposed(this)

  init {
    Disposer.register(parentDisposable, this)
  }

  @Suppress("UNUSED_PARAMETER")
  fun addRequest(request: () -> Unit, delayMillis: Int, modalityState: ModalityState?) {
    val timer = Timer(delayMillis, null)
    timer.addActionListener {
      synchronized(timers) { timers -= timer }
      if (!isDisposed) request()
    }
    timer.isRepeats = false
    synchronized(timers) { if (!isDisposed) timers += timer }
    timer.start()
  }

  override fun dispose() = synchronized(timers) { timers.forEach { it.stop() }; timers.clear() }
}
