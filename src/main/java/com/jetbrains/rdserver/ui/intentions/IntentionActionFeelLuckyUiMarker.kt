package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.jetbrains.rdserver.ui.feelLuckUi.FeelLuckyUiMarker

/** The marker of an intention that the client runs from its Alt+Enter menu. */
internal class IntentionActionFeelLuckyUiMarker private constructor(val intention: IntentionAction) : FeelLuckyUiMarker {
  companion object {
    fun createToken(intention: IntentionAction): IntentionActionFeelLuckyUiMarker = IntentionActionFeelLuckyUiMarker(intention)
  }
}
