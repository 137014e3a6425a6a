/*
 * Decides which Swing components in a Lux-adapted tree are bound as a single backend-model
 * control, and performs that binding. accept picks components that RemoteTransferUIManager reports
 * as well be-controlizable, consoles it does not forbid, editors that pass shouldAcceptEditor, and
 * JCEF browser panels. bind then converts the component with toBeModel under the adapter's
 * session, stops local painting of its editors for the binding lifetime, and returns the model
 * with its host component. The companion holds the logger and a string table that decodeString
 * reads by index and caches.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  /**
   * The checks run in order and the first match wins; any component that matches none gets
   * DO_NOT_ACCEPT.
   */
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior {
    if (RemoteTransferUIManager.isWellBeControlizable(component)) {
      return AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    if (component is ConsoleViewImpl && shouldAcceptComponent(component)) {
      return AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    if (component is EditorComponentImpl && shouldAcceptEditor(component, adapter)) {
      return AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    if (component is JBCefBrowser.MyPanel) {
      return AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    return AcceptBehavior.DO_NOT_ACCEPT
  }

  /**
   * Without a session there is nothing to build TrackOptions from, so an error naming the adapter
   * is logged and null is returned with no binding made.
   */
  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo? {
    val session = adapter.session
    if (session == null) {
      logger.error(decodeString(418244370 + 15221, 418244370 + (-31270).toChar().code, 97603550069848L.toInt()) + adapter)
      return null
    }
    // The model is built with the LUX conversion context and is tied to the same lifetime that
    // later restores painting.
    val model = component.toBeModel(
      TrackOptions(
        session,
        conversionContext = BeConversionContext.LUX,
      ),
      lifetime = lifetime,
    )

    // Do not paint locally
    suppressPainting(component, lifetime)

    val hostComponent = getHostComponent(component)

    return BindingInfo(LxLocalBeControl(model), hostComponent)
  }

  /**
   * An editor is rejected if it is forbidden, is a diff editor, sits in a settings host window,
   * sits anywhere in a modal window chain, or is nested inside a JScrollPane.
   */
  private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
    val editor = component.editor
    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) {
      return false
    }
    if (editor.editorKind == EditorKind.DIFF) {
      return false
    }
    // Only a client property equal to true excludes the window; a window that is not a
    // RootPaneContainer, or has no root pane, yields null and passes this check.
    if ((adapter.window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
      // Settings host windows are excluded explicitly.
      return false
    }
    if (adapter.window.isWindowOrItsAncestorModal()) {
      return false
    }
    // The walk starts at editor.component and follows parents upward, so a JScrollPane ancestor at
    // any depth rejects the editor.
    if (isInsideScrollPane(component.editor.component)) {
      return false
    }
    return true
  }

  private fun shouldAcceptComponent(component: JComponent): Boolean {
    return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
  }

  private fun isInsideScrollPane(component: Component): Boolean =
    TreeTraverse.pathToRoot(component) { it.parent }.firstOrNull {
      it is JScrollPane
    } != null

  /**
   * Stops local painting of the editors that back the bound component.
   */
  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    // when takes the first branch that matches, so the order of the branches matters for a
    // component that fits more than one type.
    when (component) {
      is EditorComponentImpl -> {
        suppressEditorPainting(component.editor, lifetime)
      }
      is LanguageConsoleImpl -> {
        // Both the console's output editor and its input editor are suppressed; each cast throws
        // ClassCastException if that editor is not an EditorImpl.
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
        suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
      }
      is ConsoleViewImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
      }
      is JBCefBrowser.MyPanel -> {
        // nothing to suppress
      }
      else -> {
        // Nothing is suppressed here; a warning naming the component is logged only when
        // RemoteTransferUIManager does not report it as painted quickly.
        if (!RemoteTransferUIManager.isPaintedQuickly(component)) {
          logger.warn(decodeString(-654825720 - -(-11596).toChar().code, 654825720 - 27397, 114451633708911L.toInt()) + component)
        }
      }
    }
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // Painting is switched off now and switched back on when the lifetime terminates; if the
    // lifetime has already ended, neither action runs.
    lifetime.bracketIfAlive({ editor.suppressPainting(true) }, { editor.suppressPainting(false) })
  }

  /**
   * Editors are hosted by their scroll pane; other components host themselves.
   */
  private fun getHostComponent(component: JComponent): JComponent =
    when (component) {
      is EditorComponentImpl -> component.editor.scrollPane
      else -> component
    }

  /**
   * Walks the owner chain recursively: a non-modal window defers to its owner, and a window with
   * no owner ends the walk with false. For example, a window owned by a modal dialog gives true.
   */
  private fun Window.isWindowOrItsAncestorModal(): Boolean {
    if (this is Dialog && isModal) return true
    return owner?.isWindowOrItsAncestorModal() == true
  }

  companion object {
    // Per-position masks applied while unpacking the packed string table.
    private val CHUNK_MASKS = intArrayOf(11, 102, 96, 19, 29, 7, 45)

    // Substitution table used to derive the per-string keys.
    private val SUBSTITUTION = intArrayOf(
      216, 173, 59, 55, 101, 177, 77, 40, 253, 250,
      24, 247, 45, 222, 85, 74, 22, 164, 75, 125,
      62, 219, 214, 141, 4, 165, 10, 192, 109, 58,
      119, 28, 105, 113, 38, 144, 21, 133, 244, 43,
      49, 46, 52, 12, 99, 136, 93, 3, 29, 72,
      155, 176, 183, 233, 224, 200, 67, 53, 20, 254,
      193, 220, 154, 9, 27, 145, 178, 76, 129, 210,
      107, 66, 248, 8, 142, 162, 64, 13, 60, 198,
      117, 184, 204, 213, 57, 91, 73, 239, 251, 175,
      181, 138, 199, 65, 89, 87, 127, 79, 234, 124,
      172, 240, 148, 151, 94, 211, 50, 152, 92, 51,
      190, 156, 122, 48, 35, 134, 34, 63, 197, 103,
      90, 182, 86, 106, 14, 212, 189, 167, 228, 36,
      195, 230, 202, 221, 168, 120, 191, 69, 15, 140,
      110, 255, 187, 112, 206, 246, 237, 30, 82, 236,
      229, 243, 215, 97, 44, 123, 149, 83, 180, 111,
      23, 143, 17, 39, 235, 205, 54, 160, 153, 158,
      139, 118, 203, 104, 32, 121, 88, 186, 207, 171,
      131, 6, 225, 115, 132, 157, 238, 116, 96, 218,
      16, 130, 174, 147, 114, 78, 0, 249, 41, 196,
      81, 25, 33, 95, 188, 126, 128, 208, 252, 98,
      102, 68, 209, 56, 170, 185, 223, 231, 71, 108,
      5, 232, 226, 169, 19, 42, 7, 241, 163, 61,
      150, 47, 1, 242, 227, 161, 179, 84, 194, 18,
      2, 135, 26, 217, 70, 37, 166, 100, 159, 201,
      146, 11, 80, 245, 137, 31,
    )

    /**
     * Companion initializers run in textual order, so CHUNK_MASKS and SUBSTITUTION are ready
     * before unpackStrings uses them.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Holds decoded results by the same index as encodedStrings; a null slot means that string has
     * not been decoded yet.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(15)

    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(15)
      // The first call fills slots from 0 and returns the next free index, and the second call
      // continues filling from that index.
      val count = readChunks("", 14, 59, strings, 0)
      readChunks("", 2, 51, strings, count)
      return strings
    }

    // Reads length-prefixed chunks; the first chunk's length is given, later ones are stored before each chunk.
    private fun readChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        // Stops before reading a chunk that would run past the end of the data, and returns how
        // many slots have been filled.
        if (position + length > data.length) return index
        val chars = data.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the key combined with a mask picked by its position mod
          // 7; for example, position 8 uses CHUNK_MASKS[1].
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        if (position >= data.length) return index
        // The character that follows a chunk is not content: its code gives the length of the next
        // chunk.
        length = data[position].code
        position++
      }
    }

    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // The slot index comes from id, salt and a fixed constant combined with XOR, keeping only
      // the low 16 bits.
      val index = (id xor salt xor 0x66d8) and 0xffff
      // A cached result is returned at once, so each slot is decoded only once.
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings.getOrNull(index)?.toCharArray() ?: return ""
      // The low byte of the first encoded character selects a shift from SUBSTITUTION, and that
      // shift is subtracted from both keys.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor salt
      // The even-position key starts from the low byte of seed xor salt, and the odd-position key
      // starts from the next byte. Each is wrapped into 0..255; for example, a byte of 10 with a
      // shift of 30 gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and mixed with the character just decoded,
          // so each character at a given parity depends on all earlier ones at that parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
