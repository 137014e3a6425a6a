/*
 * Wraps one call as a suspend function object: invoking it asks the host to send its action
 * registry into the stored model.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionsModel
import kotlinx.coroutines.CoroutineScope

internal class ExtensionCreatedSuspendLambda(
  private val host: BackendActionsRegistrationHost,
  private val model: AsyncActionsModel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    host.sendActionRegistry(model)
  }
}
