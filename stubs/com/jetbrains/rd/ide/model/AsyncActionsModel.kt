// Stand-in for the protocol's action models: the actions the backend registers on the client, their presentations and groups' children.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

class AsyncActionsModel {
  val registerActions = Signal<List<ActionRegistrationModel>>()
}

val IProtocol.asyncActionsModel: AsyncActionsModel get() = getOrCreateExtension("asyncActionsModel") { AsyncActionsModel() }

data class ActionPresentationModel(val text: String?, val description: String?, val enabled: Boolean, val visible: Boolean)

data class ActionRegistrationModel(val id: String, val presentation: ActionPresentationModel)

data class ActionIdAndPresentationModel(val id: String, val presentation: ActionPresentationModel)

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionRegistrationModel>)

class ActionTimestampSetModel
