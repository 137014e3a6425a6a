// Stand-in for the host IDE's application: the application container, its EDT (Swing's event thread) and modality states.
package com.intellij.openapi.application

import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

open class Application : ComponentManagerImpl() {
  val messageBus: MessageBus = MessageBus()

  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  internal class Element(val state: ModalityState) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<Element>
  }

  companion object {
    private val ANY = ModalityState("any")
    private val NON_MODAL = ModalityState("nonModal")

    @JvmStatic
    fun any(): ModalityState = ANY

    @JvmStatic
    fun nonModal(): ModalityState = NON_MODAL

    @JvmStatic
    fun current(): ModalityState = NON_MODAL

    @JvmStatic
    fun defaultModalityState(): ModalityState = NON_MODAL
  }
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityState.Element(this)

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()

  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

fun runInEdt(runnable: () -> Unit) {
  if (EventQueue.isDispatchThread()) runnable() else EventQueue.invokeLater(runnable)
}

/** Runs [action] in place: the stand-in host has no read/write lock to take. */
fun <T> writeIntentReadAction(action: () -> T): T = action()
