package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionTimestampSetModel

/**
 * Provides a possibility to provide custom timestamps to the client when doing actions.
 */
interface BackendActionTimestampProvider {
    fun createSet(dataContext: DataContext): ActionTimestampSet
    fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet

    companion object {
        val EP =
            ExtensionPointName<BackendActionTimestampProvider>("com.jetbrains.rdserver.backendActionTimestampProvider")
    }
}
