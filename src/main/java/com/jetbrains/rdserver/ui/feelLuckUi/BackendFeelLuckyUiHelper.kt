package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

/** What a client did that the backend now acts on, so that the UI this opens can be told apart. */
interface FeelLuckyUiMarker

/** Keeps, for a client's session, the marker of the interaction the backend is running for it. */
class BackendFeelLuckyUiHelper {
  @Volatile
  var currentMarker: FeelLuckyUiMarker? = null
    private set

  /** Runs [action] with [marker] as the current marker, then restores the one before. */
  fun <T> executeWithUiInteractionMarker(marker: FeelLuckyUiMarker, action: () -> T): T {
    val previous = currentMarker
    currentMarker = marker
    try {
      return action()
    }
    finally {
      currentMarker = previous
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}
