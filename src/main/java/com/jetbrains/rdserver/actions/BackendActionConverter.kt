/*
 * Turns an action into the model a client registers it by. Actions that declare themselves
 * frontend-only yield no model. Every other action gets an id and a model of its template
 * presentation, and BackendActionIdProvider supplies the first id that is tried.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel

/** Converts a client's actions into the models the client registers them by; actions of the frontend alone give none. */
class BackendActionConverter(private val session: ClientAppSession) {
  class Options

  /**
   * Options carries no state, and createModel takes it without reading it, which is why the
   * unused-parameter warning is suppressed.
   */
  @Suppress("UNUSED_PARAMETER")
  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    // Only actions that declare FrontendOnly are skipped; an action that has no behaviour
    // specification at all passes through.
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) return null
    // Ids are tried in order: the action manager's id, then the action's merge id, then an id the
    // session's DynamicActionsIdHolder gets or creates. An action registered nowhere therefore
    // still receives an id.
    val id = BackendActionIdProvider.getId(action, session)
             ?: (action as? ActionWithMergeId)?.mergeId
             ?: session.getService(DynamicActionsIdHolder::class.java).getOrCreateId(action)
    return ActionRegistrationModel(id, action.templatePresentation.toModel(action, session))
  }
}

/**
 * Returns null for actions that are not registered with the action manager, and that null moves
 * createModel on to its fallbacks.
 */
object BackendActionIdProvider {
  /** The id the action is registered under. */
  @Suppress("UNUSED_PARAMETER")
  fun getId(action: AnAction, session: ClientAppSession): String? = ActionManager.getInstance().getId(action)
}
