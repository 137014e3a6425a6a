/*
 * RdBalloon implements the Balloon interface by publishing a BeBalloon model into the session's
 * beBalloons map instead of drawing a Swing window. show() runs a chain of guards, converts
 * settings.content into a BeBehaviorControl, attaches a position context derived from the
 * tracker's component (editor text, editor gutter or any other point), subscribes to the model's
 * hide requests and to removal of its own map key, and then inserts the model and asks for a
 * layout. Every hide path, including dispose(), ends in hideAndDispose, which is guarded by the
 * nested lifetime so its teardown runs at most once. The instance state shared across these steps
 * is isShown, the nested lifetime, the map key balloonRdMapId and the cached model.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JLayeredPane

class RdBalloon(
  private val session: ClientAppSession,
  private val settings: RdBalloonSettings
) : Balloon {
  /**
   * State shared by every instance: the string tables read by decryptString for trace messages,
   * the key counter and the logger.
   */
  companion object {
    // Per-position masks used when unpacking the string table
    private val CHUNK_MASKS = intArrayOf(113, 28, 107, 51, 121, 49, 87)

    // Key offsets selected by the first character of an encrypted string
    private val KEY_TABLE = intArrayOf(
      30, 206, 202, 169, 95, 27, 121, 147, 224, 53,
      211, 173, 93, 192, 195, 190, 146, 251, 26, 164,
      6, 67, 41, 118, 145, 232, 21, 57, 71, 238,
      77, 24, 166, 123, 117, 243, 231, 183, 209, 208,
      138, 111, 254, 64, 217, 181, 48, 97, 239, 88,
      60, 133, 101, 168, 10, 73, 52, 149, 119, 227,
      215, 210, 102, 255, 180, 120, 249, 47, 29, 196,
      171, 163, 109, 108, 188, 237, 39, 156, 35, 23,
      144, 167, 250, 92, 175, 75, 151, 87, 106, 112,
      40, 226, 128, 177, 14, 234, 159, 84, 100, 124,
      186, 223, 18, 191, 214, 5, 154, 74, 56, 114,
      59, 122, 236, 19, 86, 58, 200, 66, 15, 162,
      172, 253, 129, 46, 219, 25, 13, 182, 174, 45,
      142, 187, 139, 1, 20, 31, 184, 43, 62, 221,
      246, 204, 17, 135, 126, 233, 248, 197, 50, 218,
      203, 143, 125, 150, 89, 252, 11, 140, 134, 68,
      90, 213, 12, 42, 80, 55, 0, 242, 94, 158,
      222, 131, 65, 207, 205, 79, 199, 96, 245, 16,
      113, 185, 179, 132, 78, 91, 3, 99, 37, 61,
      220, 116, 157, 2, 103, 152, 225, 54, 8, 36,
      240, 212, 201, 33, 85, 189, 72, 194, 216, 81,
      148, 49, 161, 9, 32, 7, 178, 247, 165, 107,
      229, 230, 228, 241, 105, 115, 28, 69, 137, 170,
      82, 98, 38, 63, 22, 193, 34, 244, 176, 76,
      153, 70, 130, 160, 4, 83, 136, 44, 127, 141,
      198, 110, 51, 104, 235, 155
    )

    /**
     * Both tables have the same 31 slots; unpackStrings fills encryptedStrings, and decryptString
     * fills the matching decryptedStrings slot on first use.
     */
    private val encryptedStrings = arrayOfNulls<String>(31)
    private val decryptedStrings = arrayOfNulls<String>(31)

    /**
     * The second call starts at the count returned by the first, so entries from both blobs are
     * numbered one after another in the table.
     */
    init {
      val count = unpackStrings(0, "", 7, 18)
      unpackStrings(count, "", 28, 15)
    }

    /**
     * incrementAndGet gives each instance a distinct key in beBalloons, starting at 1.
     */
    private val idCounter = AtomicInteger()
    private val logger: Logger = Logger.getInstance(RdBalloon::class.java)

    // Splits a blob of length-prefixed chunks into the string table, unmasking each chunk
    private fun unpackStrings(start: Int, blob: String, firstLength: Int, key: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        if (offset + length > blob.length) return count
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
        }
        encryptedStrings[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    // Decrypts a table entry on first use and caches the result
    private fun decryptString(id: Int, keyBits: Int, seed: Int): String {
      // The slot is the low 16 bits of id XOR seed XOR a fixed constant, so one id can map to
      // different slots under different seeds.
      val slot = (id xor seed xor 0xffffcd97.toInt()) and 0xffff
      var decrypted = decryptedStrings[slot]
      if (decrypted == null) {
        // An empty string is returned, and nothing is cached, when the slot holds no entry.
        val chars = encryptedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        // The first stored character selects the starting offset in KEY_TABLE; the same offset is
        // subtracted from both running keys.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = keyBits xor seed
        // A negative difference is wrapped back into 0..255. For example, a low byte of 10 minus
        // an offset of 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by 3 within 8 bits and then XORed with the decoded character; for example,
        // rotating 9 gives 33.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        decrypted = String(chars).intern()
        decryptedStrings[slot] = decrypted
      }
      return decrypted
    }
  }

  /**
   * The map is owned by the session's popup host; this balloon only adds or removes the entry
   * under its own balloonRdMapId.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * The converted content and both subscriptions in show are bound to this nested lifetime.
   * Terminating it in hideAndDispose ends all of them and also marks the balloon as disposed.
   */
  private val lifetimeDefinition: LifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime = lifetimeDefinition.lifetime
  private val balloonRdMapId = idCounter.incrementAndGet()
  /**
   * The copy-on-write set tolerates listeners being added while fireBeforeShown or fireOnClosed is
   * iterating, and it ignores duplicate listeners.
   */
  private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet()
  private var balloonBeModel: BeBalloon? = null
  private var myOnClickListener: ActionListener? = null

  /**
   * Set to true just before publishing and back to false in hideAndDispose. It blocks repeated
   * show calls and is the value wasFadedIn reports.
   */
  private var isShown = false

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    show(PositionTracker.Static(target), preferredPosition)
  }

  override fun show(pane: JLayeredPane?) {
    // A null pane fails here with a NullPointerException; the balloon is anchored at the pane's
    // top-left corner.
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  override fun showInCenterOf(component: JComponent?) {
    // The anchor is the component's centre; for example, a 200x100 component gives the point (100,
    // 50).
    val size = component!!.size
    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  /**
   * This remembers the container that received the content in show, so hideAndDispose removes it
   * from that same container.
   */
  private var showingContainer: ShowingContainer? = null

  /**
   * The guards run in this order: fake progress balloon, notification balloon, already shown,
   * invisible component. Each one returns before any listener is notified or isShown changes, and
   * a null tracker passes the visibility check.
   */
  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val stringKey = 47186614816834L.toInt()
    logger.trace(decryptString(-2104107561, 2104119028, stringKey))
    // Fake balloons are never shown
    val isEmptyProgressBalloon = settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON)
    if (isEmptyProgressBalloon != null) {
      logger.trace(decryptString(-2104107562, -2104103040, stringKey))
      return
    }
    // Notification balloons are never shown
    val isNotificationBalloon = settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG)
    if (isNotificationBalloon != null) {
            logger.trace(decryptString(-2104107567, -2104111446, stringKey))
            return
        }
    // Ignore further show requests while already shown
    if (isShown) {
            logger.trace(decryptString(-2104107568, 2104100409, stringKey))
            return
        }

    // Ignore attempts to show up on an invisible component
    if (tracker?.component?.let { !it.isVisible } == true) {
            logger.trace(decryptString(-2104107565, 2104107413, stringKey))
            return
        }

    // Listeners hear beforeShown before isShown is set and before any model exists.
    fireBeforeShown()
    isShown = true

    // The project is looked up through the data context of the tracker's component and is null
    // when there is no tracker or component. The safe call below skips registering the content
    // when no container is returned.
    val project = tracker?.component
      ?.let { DataManager.getInstance().getDataContext(it) }
      ?.getProject()
    val showingContainer = ShowingContainer.getInstance(project)
    this.showingContainer = showingContainer
    showingContainer?.add(settings.content)

    val beControl = BeBehaviorControl(
        toBeModel(
            settings.content,
            TrackOptions(session, conversionContext = BeConversionContext.POPUP),
            lifetime
        )
    )

    val model = BeBalloon(beControl, settings.toBeModel())
    // The context is set before the model is put into the map, so it is already part of the model
    // when the model is published.
    enrichContext(model, tracker, preferredPosition)
    balloonBeModel = model

    // A hide request coming from the model's side closes the balloon and passes the reported OK
    // result on to the listeners.
    model.hideWithResult.advise(lifetime) { isOk: Boolean ->
      val lambdaKey = 62721171979050L.toInt()
      if (logger.isTraceEnabled) logger.trace(decryptString(-1764542806, 1764524085, lambdaKey) + isOk)
      hideAndDispose(isOk)
    }
    beBalloons.adviseAddRemove(lifetime) { addRemove, componentId, componentModel ->
      val lambdaKey = 99404316718890L.toInt()
      if (logger.isTraceEnabled) logger.trace(decryptString(-1593607513, -1593629739, lambdaKey) + addRemove + decryptString(-1593607514, -1593623181, lambdaKey) + componentId)
      // Only removal of this balloon's own key closes it, with isOk set to false. Events for other
      // keys are just traced.
      if (componentId == balloonRdMapId && addRemove == AddRemove.Remove) {
        if (logger.isTraceEnabled) logger.trace(decryptString(-1593607519, 1593627396, lambdaKey) + componentId)
        hideAndDispose(false)
      }
      else {
        logger.trace(decryptString(-1593607520, -1593610086, lambdaKey))
      }
    }

    if (logger.isTraceEnabled) logger.trace(decryptString(-2104107555, -2104113051, stringKey) + balloonRdMapId + decryptString(-2104107556, 2104102743, stringKey))
    // Both subscriptions are in place before publishing, so a removal of this key right after
    // insertion is not missed.
    beBalloons[balloonRdMapId] = model

    model.updateLayout.fire(Unit)

    balloonListener.balloonShown(this)
  }

  /**
   * The publisher is fetched from the application message bus each time the property is read.
   */
  private val balloonListener: BalloonListener
    get() {
      val application = ApplicationManager.getApplication()
      return application.messageBus.syncPublisher(BalloonListener.TOPIC)
    }

  private fun enrichContext(
      beBalloon: BeBalloon,
      tracker: PositionTracker<Balloon>?,
      preferredPosition: Balloon.Position?
  ) {
    // The context is left unset when there is no tracker, when recalculateLocation returns null,
    // or when the editor has no text control id for this session.
    if (tracker == null) return
    val point = tracker.recalculateLocation(this) ?: return
    val position = BeUtil.toBePosition(preferredPosition)

    // A static tracker carries no component of its own, so the component that the point was
    // created for is used instead.
    val originalComponent = when (tracker) {
        // A static tracker carries its component in the point
        is PositionTracker.Static<Balloon> -> point.originalComponent
        else -> tracker.component
    }

    when (originalComponent) {
      is EditorComponentImpl -> {
        // A point context that already resolves to an editor context is used as it is; otherwise
        // one is built from the editor's text control id.
        val context = BeBackendContextProvider.getPointContext(session, point, null)
        if (context is BePopupPositionEditorContext) {
          beBalloon.context.set(context)
          return
        }

        val editor = originalComponent.editor
        val textControlId =
          BackendEditorHost.textControlIdForSession(editor, session)
          ?: return

        // An anchor position stored on the editor is converted from a visual to a logical
        // position, so the anchor context carries the line, column and leansForward of that
        // position.
        val anchorVisualPosition = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
        val editorContext = if (anchorVisualPosition == null) {
          BePopupPositionEditorContext(textControlId, position)
        }
        else {
          val target = editor.visualToLogicalPosition(anchorVisualPosition)
          val anchor = BeEditorAnchor(target.line, target.column, target.leansForward)
          BePopupPositionEditorAnchorContext(anchor, textControlId, position)
        }

        beBalloon.context.set(editorContext)
      }
      is com.intellij.openapi.editor.ex.EditorGutterComponentEx -> {
        // Only EditorImpl gutters are handled; the context records the logical line under the
        // point.
        val editor = (originalComponent.editor as? com.intellij.openapi.editor.impl.EditorImpl) ?: return
        val textControlId =
          BackendEditorHost.textControlIdForSession(editor, session)
          ?: return

        val row = editor.xyToLogicalPosition(point.originalPoint).line
        val context = BePopupPositionEditorGutterContext(position = position, line = row, controlId = textControlId)
        beBalloon.context.set(context)
      }
      else -> {
        // For any other component, the context is set only when the provider returns one.
        val context = BeBackendContextProvider.getPointContext(session, point, position = position)
        if (context != null) beBalloon.context.set(context)
      }
    }
  }

  /**
   * Size and bounds are not tracked locally: this always reports 0x0, and setBounds ignores its
   * argument.
   */
  override fun getPreferredSize(): Dimension {
    return Dimension(0, 0)
  }

  override fun setBounds(bounds: Rectangle?) {
  }

  /**
   * Added listeners get beforeShown from show and onClosed from hideAndDispose.
   */
  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  private fun fireBeforeShown() {
    for (each in myPopupListeners) {
      each.beforeShown(LightweightWindowEvent(this))
    }
  }

  private fun fireOnClosed(isOk: Boolean) {
    for (each in myPopupListeners) {
      each.onClosed(LightweightWindowEvent(this, isOk))
    }
  }

  override fun hide() {
    // A plain hide always closes with isOk set to false.
    logger.trace(decryptString(1343127739, -1343146442, 15271560564001L.toInt()))
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val stringKey = 129144234267717L.toInt()
    logger.trace(decryptString(1137351132, -1137363391, stringKey) + ok + decryptString(1137351133, -1137344614, stringKey))
    hideAndDispose(ok)
  }

  private fun hideAndDispose(isOk: Boolean) {
    val stringKey = 87427989942597L.toInt()
    logger.trace(decryptString(364346562, -364338544, stringKey) + isOk)

    // The lifetime check makes every later call a no-op, including the re-entry from
    // Disposer.dispose through dispose().
    if (isNotAlive(lifetimeDefinition)) {
      logger.trace(decryptString(364346563, -364345631, stringKey))
      return
    }

    logger.trace(decryptString(364346560, 364338374, stringKey))
    isShown = false
    showingContainer?.remove(settings.content)

    logger.trace(decryptString(364346561, 364333812, stringKey))
    // The lifetime is terminated before the map entry is removed. This drops the Remove
    // subscription first, so the removal below does not call back into hideAndDispose.
    lifetimeDefinition.terminate()

    fireOnClosed(isOk)

    logger.trace(decryptString(364346566, 364342961, stringKey) + balloonRdMapId + decryptString(364346567, 364319395, stringKey))
    beBalloons.remove(balloonRdMapId)
    // Disposer.dispose invokes dispose(), which calls hideAndDispose again, and that call returns
    // at the lifetime guard.
    Disposer.dispose(this)


  }

  override fun setAnimationEnabled(enabled: Boolean) {}

  override fun wasFadedIn(): Boolean {
    // This is true only between a successful show and the next hideAndDispose.
    return isShown
  }

  override fun wasFadedOut(): Boolean {
    // Fading out and being disposed both mean the lifetime has ended; a balloon that was never
    // shown reports false for both.
    return !isAlive(lifetime)
  }

  override fun isDisposed(): Boolean {
    return !isAlive(lifetime)
  }

  override fun setTitle(title: String?) {
    // show() builds the model from settings.toBeModel(), so a title set before show is included in
    // the published model.
    settings.title = title
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  override fun revalidate() {
    // Before show there is no model, so this call does nothing; the tracker overload below ignores
    // its argument in the same way.
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }
}
