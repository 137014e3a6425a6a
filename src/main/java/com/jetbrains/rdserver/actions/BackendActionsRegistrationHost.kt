/*
 * Sends a client the action registry. At init it launches, in the service's coroutine scope, a
 * block that is given this host and the client's async actions model. sendActionRegistry converts
 * every registered action, hooks a presentation listener onto each action it converts, and runs
 * the send step on the EDT with the collected models.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Registers the actions on a client: the whole registry once its actions model is there, then each changed action. */
class BackendActionsRegistrationHost(session: ClientAppSession) : LifetimedService() {
  val converter = BackendActionConverter(session)

  init {
    // The block runs in serviceLifetime's scope, so it is cancelled when the service ends.
    serviceLifetime.coroutineScope.launch(block = ExtensionCreatedSuspendLambda(this, session.protocol.asyncActionsModel))
  }

  suspend fun sendActionRegistry(model: AsyncActionsModel) {
    // A single Options instance is shared by every conversion and every change listener of one
    // registry pass.
    val options = BackendActionConverter.Options()
    val actionManager = ActionManager.getInstance()
    val models = actionManager.getActionIdList("").mapNotNull { id ->
      val action = actionManager.getAction(id) ?: return@mapNotNull null
      converter.createModel(action, options)?.also {
        val listener = ActionChangeListener(this, action, options, model)
        // bracketIfAlive adds the listener only while the service lifetime is alive and removes it
        // when that lifetime ends, so no listener stays on a presentation after the service is
        // gone.
        serviceLifetime.bracketIfAlive({ action.templatePresentation.addPropertyChangeListener(listener) }) {
          action.templatePresentation.removePropertyChangeListener(listener)
        }
      }
    }
    // The models are built in the caller's context, and only the send block runs on the EDT.
    withContext(Dispatchers.EDT, SendActionRegistryCoroutine(model, models))
  }
}
