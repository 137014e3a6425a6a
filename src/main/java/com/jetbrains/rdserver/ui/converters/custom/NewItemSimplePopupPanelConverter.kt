/*
 * Converts a Swing new-item popup panel into a backend UI model. It walks the panel's Swing tree
 * depth-first, converts each component, flattens the results, then uses the first text box and the
 * first tree grid. ENTER in the text box and a double-click on the grid both fire the panel's
 * apply action, and the up and down keys in the text box move the grid's selection. Depending on
 * what was found, the result is the text box alone, the grid alone, a label, or a two-row grid
 * holding both.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import javax.swing.JComponent

internal class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
  override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {

    // convert every Swing descendant of the panel and collect all resulting Be controls
    val controls = TreeTraverse.descendantsDfs<JComponent>(component) { jComponent ->
      jComponent.components.mapNotNull { it as? JComponent }.asSequence()
    }.map { jComponent ->
      jComponent.toBeModel(trackOptions, lifetime).descendants()
    }.flatten()

    // Only the first text box in depth-first order is used; any later ones get no border or
    // shortcuts.
    val textBox = controls.filterIsInstance<BeTextBox>().firstOrNull()

    // Make the text field have an inner border
    textBox?.validationStyle?.set(ValidationStyle.InnerBorder)

    val treeGrid = controls.filterIsInstance<BeTreeGrid>().firstOrNull()

    // attach handler to the text field, ENTER applies the popup
    val textBoxBehaviorWrapper = textBox?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
      // The apply action is consumed with null, so no key event is passed on to it.
      component.applyAction.consume(null)
    }

    // without a tree grid of at least two lines only the text field is shown
    if (treeGrid == null || treeGrid.fakeRoot.children.isEmpty() || treeGrid.fakeRoot.children.size == 1) {
      // When there is no text box either, a label is returned whose message comes from the bundle
      // under a key produced by decodeString.
      return textBoxBehaviorWrapper
        ?: label(SplitBackendBundle.message(decodeString(-1006355460 - 34191, -1006355460 - 28435, 58498460947573L.toInt())))
    }
    // A grid with no text box is returned plain, without the double-click handler or autoscroll.
    if (textBoxBehaviorWrapper == null) return treeGrid

    // Autoscroll keeps the selected line visible while the arrow keys in the text box move the
    // selection.
    treeGrid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
    // toList takes a snapshot, so the arrow handlers only walk the lines that exist at this point.
    val lines = treeGrid.descendantsOfType(BeTreeGridLine::class.java).toList()

    // up and down in the text field move the selection through the lines, wrapping around at the ends
    textBoxBehaviorWrapper.withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
      val index = lines.indexOfFirst { it.isSelected.value }
      // With no line selected, the key does nothing.
      if (index < 0) return@withCustomShortcut
      // Only the first selected line is cleared before the next one is set.
      lines[index].isSelected.value = false
      // With 3 lines and index 0 selected, up selects index 2.
      val newSel = if (index == 0) lines.size - 1 else index - 1
      lines[newSel].isSelected.value = true
    }.withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
      val index = lines.indexOfFirst { it.isSelected.value }
      if (index < 0) return@withCustomShortcut
      lines[index].isSelected.value = false
      // With 3 lines and index 2 selected, down wraps to index 0.
      val newSel = if (index == lines.size - 1) 0 else index + 1
      lines[newSel].isSelected.value = true
    }

    // A double-click applies the popup the same way ENTER does.
    val listBehaviorWrapper = treeGrid.withDoubleClick(lifetime) { component.applyAction.consume(null) }
    return verticalGrid {
      row {
        textBoxBehaviorWrapper
      }
      row {
        listBehaviorWrapper
      }
    }
  }

  private companion object {
    /**
     * There are seven masks, picked by character position modulo 7 in the init loop.
     */
    private val STRING_MASKS = intArrayOf(113, 72, 92, 16, 93, 127, 11)

    /**
     * This is a 256-entry table indexed by the low byte of an encoded string's first char; it
     * gives the shift subtracted from both keys in decodeString.
     */
    private val STRING_PERMUTATION = intArrayOf(
      229, 167, 13, 41, 27, 252, 93, 203, 147, 122, 150, 59, 54, 109, 225, 66,
      231, 4, 226, 194, 214, 191, 76, 30, 38, 103, 125, 29, 165, 60, 70, 249,
      113, 235, 212, 211, 8, 246, 175, 176, 241, 51, 218, 64, 53, 217, 12, 22,
      63, 158, 98, 179, 240, 193, 90, 180, 142, 94, 86, 172, 44, 232, 89, 7,
      184, 140, 97, 138, 106, 159, 208, 61, 161, 119, 149, 107, 233, 15, 82, 245,
      87, 75, 227, 28, 47, 35, 114, 223, 219, 80, 168, 14, 117, 251, 216, 153,
      157, 102, 196, 115, 96, 84, 99, 55, 197, 83, 198, 43, 162, 155, 144, 201,
      25, 46, 181, 177, 130, 118, 243, 101, 126, 111, 104, 123, 254, 128, 50, 79,
      131, 45, 188, 156, 244, 189, 10, 205, 202, 49, 230, 174, 88, 62, 127, 171,
      73, 129, 222, 170, 224, 92, 209, 183, 110, 81, 247, 195, 253, 69, 36, 18,
      95, 237, 207, 210, 2, 169, 34, 78, 26, 250, 163, 152, 32, 154, 215, 145,
      17, 20, 146, 1, 133, 248, 228, 112, 33, 48, 148, 242, 120, 9, 234, 5,
      37, 213, 19, 185, 143, 178, 91, 58, 139, 221, 68, 206, 121, 239, 236, 204,
      135, 24, 132, 238, 21, 200, 74, 192, 11, 16, 52, 56, 134, 124, 39, 160,
      187, 166, 255, 77, 136, 85, 6, 173, 3, 141, 100, 186, 0, 40, 23, 108,
      199, 182, 164, 220, 42, 190, 72, 116, 67, 65, 137, 31, 57, 105, 151, 71
    )

    /**
     * Both arrays have 11 slots; decodedStrings caches each decoded result by slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // the data holds length-prefixed chunks, each masked with a per-part key
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 9
      var position = -1
      var key = 104
      var secondPart = false
      while (true) {
        position++
        if (position + chunkLength > length) break
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each char is XORed with the part's key combined with the mask for its position.
          chars[index] = (chars[index].code xor (key xor STRING_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          // After a chunk, the char that follows it gives the next chunk's length.
          chunkLength = data[position].code
          continue
        }
        // The second part ends the loop; otherwise the loop switches to it with its own key and
        // first chunk length.
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = 2
        position = -1
        key = 43
        secondPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(11)
    }

    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of the mixed value choose the slot.
      val slot = (id xor salt xor 0xffffa21c.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        // A null encoded entry yields an empty string, and nothing is cached for it.
        val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        val shift = STRING_PERMUTATION[chars[0].code and 0xff]
        val mixed = seed xor salt
        // Both keys wrap into 0..255; for example, a low byte of 10 with a shift of 20 gives -10,
        // which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and XORed with the char just decoded, so
            // each char depends on the earlier chars of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Caching means that later calls for the same slot skip the decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
