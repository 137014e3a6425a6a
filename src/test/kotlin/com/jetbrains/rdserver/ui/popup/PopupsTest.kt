/*
 * Checks that backend popups and balloons are mirrored to one controller client through the
 * session's uiPopupModel. Showing a popup adds an entry to activePopups, and showing a balloon
 * adds one to beBalloons; each entry carries a position context and the converted content.
 * Client-side actions close the backend object: removing the entry, firing doubleClick, or firing
 * hideWithResult. The popup() helper records its listener callbacks and its final runnable into
 * the shared events list, so tests can assert the order in which they fired.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupAnchor
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.onEdt
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.*

class PopupsTest {
  private val host = TestHost()
  private val session = host.connect(ClientType.CONTROLLER).appSession
  private val client = session.protocol.uiPopupModel
  // Owns the converters made by convertedButton and every advise call in the tests; tearDown ends
  // it before closing the host.
  private val lifetime = LifetimeDefinition()
  // JUnit Jupiter makes a new instance per test method by default, so each test starts with an
  // empty log.
  private val events = ArrayList<String>()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    host.close()
  }

  /** A button converted for the client inside a panel, and its id there. */
  private fun convertedButton(): Pair<JButton, UIElementId> {
    val button = JButton("owner")
    // Converting the enclosing panel on the EDT is what gives the button an id in ConverterStorage
    // for this session; that id's string form is the UIElementId the client uses to anchor popups.
    onEdt { toBeModel(JPanel().apply { add(button) }, TrackOptions(session), lifetime) }
    return button to UIElementId(ConverterStorage.getComponentId(button, session).toString())
  }

  private fun popup(content: JComponent = JLabel("hello")) = BackendBeAbstractPopup(BePopupSettings(session), BePopupContentProvider(content)).apply {
    addListener(object : JBPopupListener {
      override fun beforeShown(event: LightweightWindowEvent) { events += "beforeShown" }
    })
    // The final runnable runs when the popup closes, so "final" is expected as the last event.
    setFinalRunnable { events += "final" }
  }

  @Test
  fun `a popup underneath a converted component is placed by its id and closes when the client removes it`() {
    val (button, buttonId) = convertedButton()
    // Subscribed before the popup is shown so the new model's loaded and resize signals are
    // caught; the expected order is beforeShown, then loaded, then resize.
    client.activePopups.adviseAddRemove(lifetime) { kind, _, model ->
      if (kind == AddRemove.Add) {
        model.loaded.advise(lifetime) { events += "loaded" }
        model.resize.advise(lifetime) { events += "resize" }
      }
    }
    val popup = popup()
    onEdt { popup.showUnderneathOf(button, true) }

    val (id, model) = client.activePopups.entries.single()
    // showUnderneathOf anchors the popup's TOP_LEFT to the button's BOTTOM_LEFT, referring to the
    // button only by its converted id.
    assertEquals(BePopupPositionComponentContext(BePopupRelativePoint(buttonId, BeComponentAnchor.BOTTOM_LEFT, BeComponentAnchor.TOP_LEFT)), model.context)
    assertEquals("hello", (model.content as BeLabel).text.value)
    assertTrue(popup.isVisible)
    assertEquals(listOf("beforeShown", "loaded", "resize"), events)
    // The model's dataId is the key under which getPopupWindow finds the backend window; the same
    // key gives null once the popup is gone.
    val windowId = model.dataId.valueOrNull!!
    assertTrue(BackendBeAbstractPopup.getPopupWindow(windowId, session) is BackendPopupWindow)

    client.activePopups.remove(id)
    // The empty block lets the close caused by the client-side removal run on the EDT before the
    // assertions.
    onEdt { }
    assertEquals("final", events.last())
    assertTrue(popup.isDisposed)
    assertFalse(popup.isVisible)
    assertNull(BackendBeAbstractPopup.getPopupWindow(windowId, session))
  }

  @Test
  fun `cancel sets the client's result and removes the popup`() {
    val popup = popup()
    onEdt { popup.showInScreenCoordinates(JPanel(), Point(10, 20)) }
    val (id, model) = client.activePopups.entries.single()
    // Showing in screen coordinates gives a plain screen-point context carrying the same x and y,
    // here 10 and 20.
    assertEquals(BePopupPositionScreenPointContext(10, 20), model.context)

    onEdt { popup.cancel() }
    assertEquals(DialogResult.CANCEL, model.result.value)
    assertFalse(client.activePopups.containsKey(id))
    // No loaded or resize events appear because this test never advises the model's signals.
    assertEquals(listOf("beforeShown", "final"), events)
  }

  @Test
  fun `a reflected popup is shown once, by its base`() {
    var reflected = 0
    // The third constructor argument is called when the popup is reflected to the client; the
    // subclass exposes showImpl so the test can call it directly.
    val popup = object : BackendBeAbstractPopup(BePopupSettings(session), BePopupContentProvider(JLabel("r")), { _, _ -> reflected++ }) {
      fun showWith(options: PopupShowOptionsBuilder) = showImpl(options)
    }
    onEdt { popup.showWith(PopupShowOptionsBuilder(JPanel(), null, PopupAnchor.TOP_LEFT, 1, 2)) }
    assertEquals(1, reflected)
  }

  @Test
  fun `a chooser over a list answers the client popup, where a double click chooses`() {
    val chosen = ArrayList<String>()
    val builder = BackendBePopupChooserBuilder(session, JList(arrayOf("a", "b", "c")))
    builder.setItemChosenCallback(Consumer<String> { chosen += it })
    val popup = onEdt { builder.createPopup() } as BackendBeAbstractPopup
    val (button, buttonId) = convertedButton()
    onEdt { popup.showInCenterOf(button) }

    val (id, model) = client.activePopups.entries.single()
    // showInCenterOf pairs the button's CENTER with the popup's TOP_LEFT.
    assertEquals(BePopupPositionComponentContext(BePopupRelativePoint(buttonId, BeComponentAnchor.CENTER, BeComponentAnchor.TOP_LEFT)), model.context)
    val grid = model.content as BeTreeGrid
    // Each of the three list items becomes one child of the grid's fake root, in list order.
    assertEquals(3, grid.fakeRoot.children.size)
    onEdt {
      // Index 1 is "b"; selecting it and then firing doubleClick makes the chooser pass "b" to the
      // callback and close the client popup.
      grid.fakeRoot.children[1].isSelected.set(true)
      grid.doubleClick.fire(Unit)
    }
    assertEquals(listOf("b"), chosen)
    assertFalse(client.activePopups.containsKey(id))
  }

  @Test
  fun `a balloon at an editor point reaches the client and hides when the client hides it`() {
    val editor = EditorImpl(DocumentImpl("one\ntwo\nthree"))
    // Tagging the editor with a text control id lets the balloon's context name the editor instead
    // of a component.
    editor.putUserData(BackendEditorHost.TEXT_CONTROL, session.clientId to TextControlId("editor-1"))
    application.messageBus.connect(session).subscribe(BalloonListener.TOPIC, object : BalloonListener {
      override fun balloonShown(balloon: Balloon) { events += "shown" }
    })
    val balloon = RdBalloon(session, RdBalloonSettings(JLabel("hint")))
    balloon.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) { events += "closed ${event.isOk}" }
    })
    val point = Point(2 * EditorImpl.CHAR_WIDTH, EditorImpl.LINE_HEIGHT)
    onEdt { balloon.show(RelativePoint(editor.contentComponent, point), Balloon.Position.above) }

    val model = client.beBalloons.values.single()
    val context = model.context.value as BePopupPositionEditorAnchorContext
    assertEquals(BeEditorAnchor(1, 2, false), context.anchor)
    assertEquals(TextControlId("editor-1"), context.textControlId)
    assertEquals("hint", ((model.content as BeBehaviorControl).content as BeLabel).text.value)
    assertFalse(balloon.wasFadedOut())

    // Hiding with true reaches onClosed with isOk true, fades the balloon out, removes it from
    // beBalloons and disposes it.
    onEdt { model.hideWithResult.fire(true) }
    assertEquals(listOf("shown", "closed true"), events)
    assertTrue(balloon.wasFadedOut())
    assertTrue(client.beBalloons.isEmpty())
    assertTrue(balloon.isDisposed())
  }

  @Test
  fun `a second show, a notification balloon and an invisible target are ignored, and the client can remove a balloon`() {
    val target = RelativePoint(JPanel(), Point())
    val balloon = RdBalloon(session, RdBalloonSettings(JLabel("a")))
    val notification = JLabel("n").apply { putClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG, true) }
    // Only the first show produces a client balloon: the repeated show, the notification-flagged
    // balloon and the balloon aimed at an invisible panel are all skipped, which is why
    // keys.single() succeeds.
    onEdt {
      balloon.show(target, null)
      balloon.show(target, null)
      RdBalloon(session, RdBalloonSettings(notification)).show(target, null)
      RdBalloon(session, RdBalloonSettings(JLabel("h"))).show(RelativePoint(JPanel().apply { isVisible = false }, Point()), null)
    }
    val id = client.beBalloons.keys.single()

    // Removing the entry on the client side is enough to dispose the backend balloon.
    onEdt { client.beBalloons.remove(id) }
    assertTrue(balloon.isDisposed())
  }
}
