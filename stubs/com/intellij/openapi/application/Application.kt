// Stand-in for the host IDE's application: the application container, its EDT (Swing's event thread) and modality states.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

open class Application : ComponentManagerImpl() {
  val messageBus: MessageBus = MessageBus()

  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)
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
object ReadAction {
  @JvmStatic
  fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)

  @JvmStatic
  fun nonBlocking(task: Runnable): NonBlockingReadAction<Unit> = NonBlockingReadAction { task.run() }
}

/** A read action run in the background (the stand-in host has no read/write lock), its result handed to the EDT unless expired. */
class NonBlockingReadAction<T> internal constructor(private val task: Callable<T>) {
  private var expired: () -> Boolean = { false }
  private var finish: ((T) -> Unit)? = null
  private var finishState = ModalityState.any()

  fun expireWhen(condition: () -> Boolean) = apply { expired = condition }

  /** Documents of the stand-in host have no uncommitted changes, so nothing waits. */
  @Suppress("UNUSED_PARAMETER")
  fun withDocumentsCommitted(project: Project) = this

  fun finishOnUiThread(state: ModalityState, action: (T) -> Unit) = apply {
    finish = action
    finishState = state
  }

  fun submit(executor: Executor): CompletableFuture<T> {
    val result = CompletableFuture<T>()
    executor.execute {
      if (expired()) return@execute run { result.cancel(false) }
      val value = try { task.call() } catch (e: Throwable) { return@execute run { result.completeExceptionally(e) } }
      val finish = finish ?: return@execute run { result.complete(value) }
      ApplicationManager.getApplication().invokeLater({
        if (expired()) result.cancel(false) else result.complete(value.also(finish))
      }, finishState)
    }
    return result
  }
}

/** What a read action waits for before it runs. */
class ReadConstraint private constructor() {
  companion object {
    /** Documents of the stand-in host have no uncommitted changes, so nothing waits. */
    @Suppress("UNUSED_PARAMETER")
    fun withDocumentsCommitted(project: Project): ReadConstraint = ReadConstraint()
  }
}

/** Runs [action] once its constraints hold, in place: the stand-in host has no read/write lock to take. */
@Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()
