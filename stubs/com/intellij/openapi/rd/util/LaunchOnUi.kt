// Stand-in for the shared library's coroutine helpers of lifetimes: launching on the UI thread, suspending call handlers.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs [action] on the EDT in this lifetime's scope: it is cancelled when the lifetime ends. */
fun Lifetime.launchOnUi(action: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.EDT, block = action)

/**
 * Sets a suspending handler of the call: each request runs in a coroutine on the EDT in the request's lifetime,
 * under the client id that was current when the handler was set.
 */
fun <TReq, TRes> RdCall<TReq, TRes>.setSuspendPreserveClientId(handler: suspend (Lifetime, TReq) -> TRes) {
  val clientId = ClientId.current
  set { lifetime: Lifetime, request: TReq ->
    RdTask<TRes>().also { task ->
      lifetime.coroutineScope.launch(Dispatchers.EDT + clientId.asContextElement()) {
        try {
          task.set(handler(lifetime, request))
        }
        catch (e: Throwable) {
          task.setError(e)
        }
      }
    }
  }
}
