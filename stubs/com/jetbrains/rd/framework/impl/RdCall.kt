// Stand-in for the shared rd library's calls: one side sets the handler, the other starts the call and awaits its task.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

class RdTask<T> {
  internal val result = CompletableFuture<T>()

  val isCompleted: Boolean get() = result.isDone

  fun set(value: T) {
    result.complete(value)
  }

  fun setError(error: Throwable) {
    result.completeExceptionally(error)
  }

  suspend fun await(): T = result.await()

  /** Blocks until the handler answers; for callers outside coroutines. */
  fun get(): T = result.get()

  companion object {
    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().apply { set(value) }
  }
}

class RdCall<TReq, TRes> {
  @Volatile
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  /** Sets a handler that answers at once. */
  fun set(handler: (TReq) -> TRes) = set { _: Lifetime, request: TReq -> RdTask.fromResult(handler(request)) }

  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> {
    val handler = handler ?: return RdTask<TRes>().apply { setError(IllegalStateException("No handler for the call")) }
    return try {
      handler(lifetime, request)
    }
    catch (e: Throwable) {
      RdTask<TRes>().apply { setError(e) }
    }
  }

  suspend fun startSuspending(request: TReq): TRes = start(Lifetime.eternal, request).await()
}
