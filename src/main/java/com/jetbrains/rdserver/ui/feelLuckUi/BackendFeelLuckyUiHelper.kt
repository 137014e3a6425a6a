package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

/** Marks what a client's UI interaction is, while the code it runs works. */
interface FeelLuckyUiMarker

/** The client's interaction with the backend's controls (a popup it closes, a choice it makes). */
class BeControlsFeelLuckyUiMarker : FeelLuckyUiMarker

/** Keeps, per client session, the UI interaction under way and whether component popups may be opened. */
class BackendFeelLuckyUiHelper {
  @Volatile
  var currentMarker: FeelLuckyUiMarker? = null
    private set

  var isComponentPopupAllowed = false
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

  /** Runs [action] under [marker], unless an interaction is already under way: then under that one. */
  fun tryExecuteWithUiInteractionMarker(marker: FeelLuckyUiMarker, action: () -> Unit) {
    if (currentMarker != null) return action()
    executeWithUiInteractionMarker(marker, action)
  }

  /** Runs [action] allowing it to open component popups. */
  fun <T> allowComponentPopup(action: () -> T): T {
    val allowed = isComponentPopupAllowed
    isComponentPopupAllowed = true
    try {
      return action()
    }
    finally {
      isComponentPopupAllowed = allowed
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}
