package com.jetbrains.rdserver.actions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * When the frontend requests an action to be performed on behalf of a certain timestamp, this extension
 * can alter what timestamp to be used, what to ignore, and so on.
 */
interface BackendActionTimestampValidator {
    fun validate(session: ClientAppSession, actionId: String, requestSet: ActionTimestampSet, actualSet: ActionTimestampSet): TimestampUpgradeResult?

    companion object {
        val EP =
            ExtensionPointName<BackendActionTimestampValidator>("com.jetbrains.rdserver.backendActionTimestampValidator")
    }
}
