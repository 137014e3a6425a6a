/*
 * Turns remote UI events into AWT events for a given window and sends them through the IDE event
 * queue. convertLxEvent picks a fromLx overload by event type and, for window events, resolves the
 * referenced opposite window. convertAndDispatchLxEvent then adjusts focus, mouse or selection
 * state before dispatching. Log, error and registry texts come from decodeString, which reads the
 * string table built by unpackStrings at object creation and caches each entry after first use.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.impl.FocusManagerImpl
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.platform.codeWithMe.lux.util.fromLx
import com.jetbrains.rdserver.lux.awt.peer.LuxWindowPeer
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import java.awt.AWTEvent
import java.awt.Window
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import javax.swing.text.JTextComponent
import sun.awt.AWTAccessor

/**
 * Properties initialize in declaration order, so blobMasks and decodeShifts must stay above
 * encodedStrings, whose unpackStrings call reads blobMasks.
 */
object UnattendedHostEventHelper {

  // Per-position masks applied while unpacking the string table
  private val blobMasks = intArrayOf(49, 99, 73, 59, 24, 47, 41)

  // Initial key shift picked by the first character of a table entry
  private val decodeShifts = intArrayOf(
    233, 110, 149, 198, 16, 136, 160, 203, 112, 171,
    80, 216, 162, 197, 69, 213, 93, 225, 70, 186,
    212, 68, 116, 218, 111, 96, 133, 251, 193, 173,
    90, 102, 56, 248, 95, 65, 254, 209, 189, 46,
    94, 158, 240, 245, 231, 49, 223, 202, 114, 15,
    135, 8, 7, 83, 222, 5, 221, 250, 81, 85,
    184, 77, 195, 58, 167, 166, 109, 228, 0, 120,
    192, 183, 179, 21, 253, 60, 229, 139, 108, 128,
    34, 47, 101, 26, 63, 214, 79, 57, 196, 113,
    201, 41, 31, 84, 172, 100, 122, 151, 6, 40,
    48, 104, 59, 180, 181, 241, 35, 239, 118, 188,
    156, 207, 86, 140, 73, 236, 22, 24, 103, 3,
    121, 61, 23, 224, 36, 208, 74, 30, 157, 190,
    220, 64, 92, 206, 106, 125, 246, 163, 217, 12,
    226, 155, 27, 98, 252, 154, 130, 182, 194, 138,
    4, 39, 142, 13, 230, 132, 145, 18, 219, 51,
    177, 255, 134, 237, 235, 45, 148, 17, 71, 211,
    126, 205, 249, 67, 105, 124, 72, 42, 199, 127,
    89, 137, 238, 50, 210, 75, 37, 144, 159, 227,
    147, 99, 187, 33, 215, 175, 200, 9, 165, 129,
    52, 78, 2, 66, 54, 244, 115, 176, 32, 38,
    97, 204, 107, 11, 119, 14, 191, 88, 123, 174,
    55, 247, 82, 43, 232, 62, 146, 153, 20, 185,
    242, 161, 164, 150, 29, 170, 169, 117, 25, 44,
    243, 10, 143, 19, 131, 152, 91, 1, 178, 141,
    234, 53, 168, 87, 76, 28
  )

  // String table; entries are decoded on first use by decodeString
  private val encodedStrings: Array<String?> = unpackStrings()
  /**
   * Cache indexed by the same slot as encodedStrings; a null entry means that slot has not been
   * decoded yet.
   */
  private val decodedStrings = arrayOfNulls<String>(14)

  private val logger = Logger.getInstance(UnattendedHostEventHelper::class.java)

  /**
   * A getter, so the service is looked up again on each access rather than held by the object.
   */
  private val hostService get() = LuxHostService.getInstance()

  /**
   * @param target window that receives the converted event
   */
  fun convertAndDispatchLxEvent(
    session: ClientAppSession,
    lxEvent: LxEvent,
    target: Window,
    refEvent: MouseEvent? = null
  ): AWTEvent? {
    // toInt keeps only the low 32 bits of the Long literal; the same seed must be passed to every
    // decodeString call in this method.
    val seed = 52104460711031L.toInt()
    // A null conversion ends the call with nothing dispatched and nothing logged.
    val event = convertLxEvent(session.clientId, lxEvent, target, refEvent) ?: return null
    // The guard skips string decoding and concatenation unless trace logging is on.
    if (logger.isTraceEnabled) logger.trace(decodeString(-2082511577, 2082515370, seed) + lxEvent + decodeString(-2082511584, 2082533199, seed) + event)

    if (event is WindowEvent) {
      val focusLog = FocusManagerImpl.FOCUS_REQUESTS_LOG
      if (focusLog.isDebugEnabled) {
        focusLog.debug(decodeString(-2082511582, 2082504906, seed) + event, null)
      }

      // Only when this registry flag is off is the toolkit's focus peer updated by hand: gaining
      // focus records event.window, losing focus clears it to null.
      if (!Registry.`is`(decodeString(-2082511581, 2082511279, seed))) {
        when (event.id) {
          WindowEvent.WINDOW_GAINED_FOCUS -> {
            IdeToolkit.getInstance().getKeyboardFocusManagerPeer().setCurrentFocusedWindow(event.window)
          }
          WindowEvent.WINDOW_LOST_FOCUS -> {
            IdeToolkit.getInstance().getKeyboardFocusManagerPeer().setCurrentFocusedWindow(null)
          }
        }
      }
    } else if (event is MouseEvent) {
      // Mouse events go to IdeMouseInfoPeer together with the target window before the queue sees
      // them.
      IdeMouseInfoPeer.processMouseEvent(event, target)

      if (event.id == MouseEvent.MOUSE_EXITED) {
        // Refresh the cursor at once when the mouse leaves the window
        val peer = AWTAccessor.getComponentAccessor().getPeer<LuxWindowPeer>(target)
        // This assumes the target's peer is a LuxWindowPeer, since the accessor result is used
        // without a check.
        peer.updateCursorImmediately()
      }
    } else if (lxEvent is LxInputMethodEvent) {
      if (lxEvent.selectPreviousCharacter) {
        // Select the previous character
        selectPreviousCharacter(event.source)
      }
    }

    // Every successful conversion reaches this line after the type-specific steps above, so those
    // state changes happen before the event is handled.
    IdeEventQueue.getInstance().dispatchEvent(event)

    return event
  }

  /**
   * Selects the single character left of the caret in an IDE editor or a Swing text component;
   * other sources are ignored. With the caret at 5, offsets 4 to 5 are selected; at 0 there is
   * nothing before it, so nothing changes.
   */
  private fun selectPreviousCharacter(editorComponent: Any?) {
    when (editorComponent) {
      is EditorComponentImpl -> {
        val editor = editorComponent.editor
        val offset = editor.caretModel.offset
        if (offset <= 0) return
        editor.selectionModel.setSelection(offset - 1, offset)
      }
      is JTextComponent -> {
        val offset = editorComponent.caret.dot
        if (offset <= 0) return
        editorComponent.select(offset - 1, offset)
      }
    }
  }

  private fun convertLxEvent(
    clientId: ClientId,
    e: LxEvent,
    target: Window,
    refEvent: MouseEvent?
  ): AWTEvent? {
    // Key and mouse events keep refEvent only for the mouse overload; unknown event types throw
    // through error rather than returning null.
    val seed = 42960841938563L.toInt()
    return when (e) {
      is LxKeyEvent -> fromLx(e, clientId, target)
      is LxMouseEventBase -> fromLx(e, clientId, target, false, refEvent)
      is LxInputMethodEvent -> fromLx(e, clientId, target)
      is LxWindowEvent -> fromLx(e, clientId, target) { ref ->
        val windowSeed = 123447765695936L.toInt()
        // Resolves a window reference to an AWT window: null stays null, IDE frames and non-Lux
        // windows map to the last focused IDE window, Lux windows to the host adapter's window,
        // and popups to the controller session's popup window.
        when {
          ref == null -> null
          ref is LxIdeFrameRef || ref is LxNonLuxWindowRef ->
            IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
          ref is LxLuxWindowRef ->
            hostService.getAdapter(ref.id)?.window
          ref is LxPopupWindowRef -> {
            // With no controller session or no matching popup this yields null, and a warning is
            // logged.
            val popupWindow = getControllerSessionOrNull(application)?.let { session ->
              BackendBeAbstractPopup.getPopupWindow(ref.id, session)
            }
            if (popupWindow == null) {
              logger.warn(decodeString(1815653529, -1815664443, windowSeed) + ref.id + decodeString(1815653528, -1815657549, windowSeed))
            }
            popupWindow
          }
          else -> error(decodeString(1815653535, -1815668595, windowSeed) + ref)
        }
      }
      else -> error(decodeString(-1715910695, -1715917332, seed) + e)
    }
  }

  /**
   * Fills one 14-slot array from two blobs; the second blob starts at the slot where the first
   * stopped, using its own first length and key.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(14)
    val count = unpackBlob("", 7, 30, strings, 0)
    unpackBlob("", 20, 63, strings, count)
    return strings
  }

  // Splits a blob into length-prefixed entries (the first length is given) and unmasks each of them
  private fun unpackBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var index = 0
    while (true) {
      if (index + length > blob.length) return count
      val chars = blob.substring(index, index + length).toCharArray()
      var i = 0
      do {
        chars[i] = (chars[i].code xor (key xor blobMasks[i % 7])).toChar()
        i++
      } while (i < chars.size)
      out[count++] = String(chars).intern()
      index += length
      if (index >= blob.length) return count
      length = blob[index].code
      index++
    }
  }

  private fun decodeString(slotKey: Int, streamKey: Int, seed: Int): String {
    // The slot is derived from slotKey and seed, and the result is cut to 16 bits.
    val slot = (slotKey xor seed xor 0x5153) and 0xffff
    if (decodedStrings[slot] == null) {
      // A slot with no table entry gives an empty string, and nothing is cached.
      val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
      // The first encoded character, cut to 8 bits, picks the starting shift, which is subtracted
      // from both the even and odd keys.
      val shift = decodeShifts[chars[0].code and 0xff]
      val mixed = streamKey xor seed
      // Adding 256 wraps a negative value back into byte range: 10 minus a shift of 20 gives -10,
      // which becomes 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate running keys. After each character, its key is rotated
      // right by 3 within 8 bits and XORed with the decoded character. For example, key 1 becomes
      // 32 before that XOR.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
