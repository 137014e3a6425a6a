package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.popup.PopupAnchor
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.UiPopupModel
import com.jetbrains.rd.ide.model.uiPopupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rdserver.core.protocol
import java.awt.Window
import javax.swing.JWindow

/** The popups and balloons a client session shows: its protocol's popup model; balloons live until the session ends. */
class BackendPopupModelHost(private val session: ClientAppSession) : Disposable {
  val uiModel: UiPopupModel get() = session.protocol.uiPopupModel

  override fun dispose() = Unit

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }
}

/** The backend's window of a popup the client shows, which client input to the popup is sent to. */
class BackendPopupWindow(owner: Window?) : JWindow(owner)

/** Handles a host popup that is shown locally and reflected to the client. */
fun interface BackendBePopupReflectionHandler {
  fun reflectedPopupWasShown(popup: BackendBeAbstractPopup, model: BeAbstractPopup)
}

/** Runs [handler] on the EDT in [modality] when [key] is removed, while the [lifetime] lasts. */
fun <K : Any, V : Any> IViewableMap<K, V>.adviseRemoveItem(lifetime: Lifetime, key: K, modality: ModalityState, handler: () -> Unit) {
  adviseAddRemove(lifetime) { kind, removed, _ ->
    if (kind != AddRemove.Remove || removed != key) return@adviseAddRemove
    val application = ApplicationManager.getApplication()
    if (application.isDispatchThread) handler()
    else application.invokeLater({ if (lifetime.isAlive) handler() }, modality)
  }
}

fun PopupAnchor.toBeComponentAnchor(): BeComponentAnchor = BeComponentAnchor.valueOf(name)
