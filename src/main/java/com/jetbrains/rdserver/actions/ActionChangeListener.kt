/*
 * Re-registers one action with the client on each property change event it receives, rebuilding
 * the action's model through the host's converter.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.runInEdt
import com.jetbrains.rd.ide.model.AsyncActionsModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

class ActionChangeListener(
    private val host: BackendActionsRegistrationHost,
    private val action: AnAction,
    private val options: BackendActionConverter.Options,
    private val actionsModel: AsyncActionsModel
) : PropertyChangeListener {
    override fun propertyChange(evt: PropertyChangeEvent) {
        // Conversion and firing run on the event dispatch thread.
        runInEdt {
            val model = host.converter.createModel(action, options)
            // When the converter returns null, nothing is sent.
            if (model != null) {
                actionsModel.registerActions.fire(arrayListOf(model))
            }
        }
    }
}
