package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel

/** The host of a client's action updates; its update code logs under this name. */
class BackendAsyncActionHost

/** A group that stands for several [actions] under one [id]. */
class CompositeIdWrapperGroup(val id: String, val actions: List<AnAction>) : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}

/** The presentation of the group whose children [model] holds, as [updateSession] updates it. */
suspend fun updateChildModel(
  groupByActionId: Map<String, AnAction>,
  model: GroupIdAndChildrenModel,
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
): ActionIdAndPresentationModel {
  val group = groupByActionId.getValue(model.id)
  return ActionIdAndPresentationModel(model.id, updateSession.presentation(group).toModel(group, session))
}
