// Stand-in for the shared library's register of protocol models that may be served while a modal dialog runs.
package com.jetbrains.rd.protocol

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

class PermittedModalityProtocolEntities {
  private val modalities = ConcurrentHashMap<Any, ModalityState>()

  /** Lets [entity] be served in [modality] for the [lifetime]. */
  fun setModalityForPumping(lifetime: Lifetime, entity: Any, modality: ModalityState) {
    modalities[entity] = modality
    lifetime.onTermination { modalities.remove(entity, modality) }
  }

  companion object {
    @JvmStatic
    fun getInstance(): PermittedModalityProtocolEntities = ApplicationManager.getApplication().service()
  }
}
