/*
 * Chooses the ToolWindowExtractorMode under which a tool window is shared from the backend with a
 * given client session, and answers two related lookups: which windows pass isSafeToolWindow, and
 * which message lists the supported windows. getBackendToolWindowMode tries a registry override
 * first, then the extension-based rules in the regular flow, and otherwise falls back to
 * getDefaultMode. getDefaultMode's per-id table depends on the flow, on whether the session is the
 * controller, and on registry flags. The fixed ids, registry keys and message keys come from
 * decryptString, which resolves a slot in the pool built once by decodeStringPool and caches the
 * result in decryptedStrings, so both arrays share the same 25 slot indices.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

/**
 * Decides how each Frontend-visible Tool Window should be shared
 * from the Backend to Frontend(s).
 */
object BackendToolWindowModeProvider {

  /**
   * Filled once when the object is initialised; decryptString reads its slots and never changes
   * them.
   */
  private val encryptedStrings: Array<String?> = decodeStringPool()
  /**
   * Per-slot cache of resolved strings, the same size as the pool, so each slot is decoded at most
   * once and later calls return the same interned instance.
   */
  private val decryptedStrings = arrayOfNulls<String>(25)

  /**
   * Resolves a mode in stages. A null id is disabled outright. Next comes a registry override or,
   * outside the regular flow, the built-in defaults. Otherwise the extractor, extension point and
   * factory checks run in that order, and a controller-specific veto is applied to the result
   * last.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    val regularFlow = BackendToolWindowHost.isRegularFlow()
    val mode = when {
      id == null -> {
        ToolWindowExtractorMode.DISABLE
      }
      else -> {
        val forcedMode = getForcedMode(id)
        // Outside the regular flow the extension-based lookups are skipped entirely; inside it
        // they run only when no override matched.
        if (!regularFlow || forcedMode != null) {
          forcedMode ?: getDefaultMode(id, session)
        }
        else {
          // Use 'standard' logic that is encoded in ToolWindowExtractorEP
          //  and may come as a switch to PER_CLIENT mode in case of ToolWindowFactory implementing the ViewModel
          val extractor = findViewModelExtractor(id, session)
          if (extractor != null) {
            extractor.mode
          }
          else {
            // Only the first matching extension found counts, so a later duplicate with the same
            // id never changes the mode.
            val ep = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
            if (ep != null) {
              ep.mode
            }
            else if (findToolWindowFactory(id) is ViewModelToolWindowFactory) {
              ToolWindowExtractorMode.PER_CLIENT
            }
            else {
              getDefaultMode(id, session)
            }
          }
        }
      }
    }
    // The controller never receives a mode whose isUnsupported is true, nor any mode outside the
    // regular flow. For example, a controller in the regular flow whose default is UNSUPPORTED
    // gets DISABLE, while a non-controller session keeps UNSUPPORTED.
    return if (session.isController && (!regularFlow || mode.isUnsupported)) ToolWindowExtractorMode.DISABLE else mode
  }

  /**
   * Maps an id to its built-in mode; branches are tried top to bottom and the first match wins, so
   * the six fixed ids at the top apply to every session whatever client it belongs to.
   */
  private fun getDefaultMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    // Only the low 32 bits of the literal survive toInt, and every decryptString call in this
    // method must pass that value to reach its intended slot.
    val seed = 26397085976822L.toInt()
    if (BackendToolWindowHost.isShortcutFlow()) {
      // These are the same arguments as the first MIRROR entry below, so the id mirrored there in
      // the regular flow is disabled in the shortcut flow.
      if (id == decryptString(-216920850 - (-10183).toChar().code, 216920850 + (-14876).toChar().code, seed)) {
        return ToolWindowExtractorMode.DISABLE
      }
      // Every other id in the shortcut flow is per-client for the controller and unsupported for
      // anyone else.
      return if (session.appSession.isController) ToolWindowExtractorMode.PER_CLIENT else ToolWindowExtractorMode.UNSUPPORTED
    }
    return when (id) {
      decryptString(-216920850 - (-10183).toChar().code, 216920850 + (-14876).toChar().code, seed) -> ToolWindowExtractorMode.MIRROR
      decryptString(-216920850 - (-10184).toChar().code, -216920850 - (-21277).toChar().code, seed) -> ToolWindowExtractorMode.MIRROR
      decryptString(-216920850 - (-10185).toChar().code, -216920850 - (-25892).toChar().code, seed) -> ToolWindowExtractorMode.MIRROR
      decryptString(-216920850 - (-10178).toChar().code, 216920850 + (-22163).toChar().code, seed) -> ToolWindowExtractorMode.MIRROR
      decryptString(-216920850 - (-10179).toChar().code, 216920850 + (-17028).toChar().code, seed) -> ToolWindowExtractorMode.FALLBACK
      decryptString(-216920850 - (-10180).toChar().code, -216920850 - (-19336).toChar().code, seed) -> ToolWindowExtractorMode.DISABLE
      else -> {
        // Past the fixed table the answer depends on whether the application-level session is the
        // controller, not the project session.
        val appSession = session.appSession
        when {
          appSession.isController -> when {
            id == decryptString(-216920850 - (-10181).toChar().code, -216920850 - (-19765).toChar().code, seed) ->
              if (Registry.`is`(decryptString(-216920850 - (-10190).toChar().code, 216920850 + (-18552).toChar().code, seed))) {
                ToolWindowExtractorMode.PROJECTOR_INSTANCING
              }
              else {
                ToolWindowExtractorMode.PER_CLIENT
              }
            // This id is mirrored only while its registry flag is off; with the flag on the check
            // falls through to the later branches and, if none match, to PROJECTOR_STEALING.
            id == decryptString(-216920850 - (-10191).toChar().code, 217051920 - (-1125).toChar().code, seed) &&
            !Registry.`is`(decryptString(-216920850 - (-10192).toChar().code, -216920850 - (-25517).toChar().code, seed)) ->
              ToolWindowExtractorMode.MIRROR
            // When useLuxDebugger returns true for the app session this branch is skipped and,
            // unless the next branch matches, the id ends in PROJECTOR_STEALING.
            id == decryptString(-216920850 - (-10193).toChar().code, -217051920 + (-2199).toChar().code, seed) &&
            !BackendDebuggerHost.useLuxDebugger(appSession) ->
              ToolWindowExtractorMode.FALLBACK
            id == decryptString(-216920850 - (-10186).toChar().code, 216920850 + (-12013).toChar().code, seed) ->
              if (Registry.`is`(decryptString(-216920850 - (-10187).toChar().code, -216920850 - (-28726).toChar().code, seed))) {
                ToolWindowExtractorMode.PROJECTOR_INSTANCING
              }
              else {
                ToolWindowExtractorMode.FALLBACK
              }
            else -> ToolWindowExtractorMode.PROJECTOR_STEALING
          }
          else -> when {
            // For non-controllers this id is mirrored only when its flag is on; otherwise it falls
            // to the final branch and becomes UNSUPPORTED unless a later id check matches.
            id == decryptString(-216920850 - (-10188).toChar().code, -217051920 + (-2432).toChar().code, seed) &&
            Registry.`is`(decryptString(-216920850 - (-10189).toChar().code, 216920850 + (-24203).toChar().code, seed)) ->
              ToolWindowExtractorMode.MIRROR
            id == decryptString(-216920850 - (-10166).toChar().code, -216920850 - (-10031).toChar().code, seed) -> ToolWindowExtractorMode.MIRROR
            id == decryptString(-216920850 - (-10167).toChar().code, 216920850 + (-28983).toChar().code, seed) -> ToolWindowExtractorMode.PER_CLIENT
            id == decryptString(-216920850 - (-10168).toChar().code, 216920850 + (-20728).toChar().code, seed) -> ToolWindowExtractorMode.PER_CLIENT
            else -> ToolWindowExtractorMode.UNSUPPORTED
          }
        }
      }
    }
  }

  /**
   * Reads a registry setting of semicolon-separated id=mode pairs and returns the mode of the
   * first pair whose trimmed id equals this id. For example, "a = MIRROR ;b" splits into "a =
   * MIRROR " and "b". The first gives id a with mode MIRROR, and the second has no '=' and is
   * skipped.
   */
  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val seed = 125347337116899L.toInt()
    val shortcutFlow = BackendToolWindowHost.isShortcutFlow()
    val forcedModes = Registry.stringValue(decryptString(1283437440 - 21196, 1283437440 - (-21697).toChar().code, seed))
    // Outside the shortcut flow an empty setting means no override at all.
    if (if (shortcutFlow) forcedModes.isNotEmpty() else forcedModes.isEmpty()) return null
    for (entry in forcedModes.split(';')) {
      // limit = 2 keeps any further '=' inside the mode part, which then fails valueOf.
      val keyAndMode = entry.split('=', limit = 2)
      if (keyAndMode.size != 2) continue
      val toolWindowId = keyAndMode[0].trim()
      val modeName = keyAndMode[1].trim()
      if (id != toolWindowId) continue
      // An unknown mode name is logged and the search continues, so a later valid pair for the
      // same id can still win.
      try {
        return ToolWindowExtractorMode.valueOf(modeName)
      }
      catch (e: IllegalArgumentException) {
        logger<BackendToolWindowModeProvider>().warn(e)
      }
    }

    return null
  }

  /**
   * In the regular flow two ids qualify; in any other flow only the first of them does.
   */
  fun isSafeToolWindow(id: String): Boolean {
    val seed = 132590998329373L.toInt()
    return when {
      BackendToolWindowHost.isRegularFlow() ->
        id == decryptString(-1062977700 + (-23310).toChar().code, 1062977700 - 28532, seed) ||
        id == decryptString(-1062977700 + (-23313).toChar().code, 1062977700 - 21221, seed)
      else -> id == decryptString(-1062977700 + (-23310).toChar().code, 1062977700 - 28532, seed)
    }
  }

  /**
   * Returns a bundle message chosen by product: CLion always uses the first key, AppCode only in
   * the regular flow, and every other product the second key.
   */
  fun getSupportedToolWindowsList(): String {
    val seed = 65356035041619L.toInt()
    val regularFlow = BackendToolWindowHost.isRegularFlow()
    val isCLion = PlatformUtils.isCLion() || (regularFlow && PlatformUtils.isAppCode())
    val supportedToolWindows = if (isCLion) {
      SplitBackendBundle.message(decryptString(482337600 - (-29126).toChar().code, -482337600 + 29874, seed))
    }
    else {
      SplitBackendBundle.message(decryptString(482337600 - (-29129).toChar().code, -482337600 + (-32571).toChar().code, seed))
    }
    return supportedToolWindows
  }

  // Resolves a pooled string; the slot and the per-character keys are derived from the call-site constants
  private fun decryptString(slotKey: Int, cipherKey: Int, seed: Int): String {
    // XORs the call-site constant with the method seed and a fixed mask, keeping the low 16 bits
    // as the slot index shared by the pool and the cache.
    val slot = (slotKey xor seed xor 0xfffffc42.toInt()) and 0xffff
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings.getOrNull(slot)?.toCharArray() ?: return ""
      // The low byte of the first stored character selects a shift from a fixed table; any value
      // not listed maps to 162.
      val shift = when (chars[0].code and 0xff) {
        0 -> 24; 1 -> 198; 2 -> 215; 3 -> 55; 4 -> 241; 5 -> 133; 6 -> 182; 7 -> 228
        8 -> 60; 9 -> 3; 10 -> 156; 11 -> 104; 12 -> 87; 13 -> 36; 14 -> 78; 15 -> 40
        16 -> 144; 17 -> 70; 18 -> 80; 19 -> 174; 20 -> 199; 21 -> 207; 22 -> 190; 23 -> 31
        24 -> 222; 25 -> 30; 26 -> 196; 27 -> 250; 28 -> 220; 29 -> 95; 30 -> 88; 31 -> 53
        32 -> 97; 33 -> 59; 34 -> 56; 35 -> 208; 36 -> 225; 37 -> 145; 38 -> 153; 39 -> 117
        40 -> 163; 41 -> 149; 42 -> 100; 43 -> 35; 44 -> 177; 45 -> 158; 46 -> 82; 47 -> 28
        48 -> 93; 49 -> 114; 50 -> 39; 51 -> 178; 52 -> 141; 53 -> 232; 54 -> 159; 55 -> 244
        56 -> 136; 57 -> 226; 58 -> 253; 59 -> 201; 60 -> 146; 61 -> 91; 62 -> 195; 63 -> 247
        64 -> 21; 65 -> 67; 66 -> 197; 67 -> 211; 68 -> 200; 69 -> 48; 70 -> 235; 71 -> 16
        72 -> 160; 73 -> 108; 74 -> 99; 75 -> 194; 76 -> 90; 77 -> 166; 78 -> 107; 79 -> 155
        80 -> 216; 81 -> 249; 82 -> 210; 83 -> 206; 84 -> 101; 85 -> 15; 86 -> 229; 87 -> 168
        88 -> 86; 89 -> 11; 90 -> 193; 91 -> 110; 92 -> 221; 93 -> 150; 94 -> 58; 95 -> 203
        96 -> 49; 97 -> 213; 98 -> 54; 99 -> 120; 100 -> 180; 101 -> 139; 102 -> 115; 103 -> 71
        104 -> 38; 105 -> 138; 106 -> 217; 107 -> 154; 108 -> 231; 109 -> 179; 110 -> 137; 111 -> 173
        112 -> 113; 113 -> 19; 114 -> 230; 115 -> 106; 116 -> 62; 117 -> 121; 118 -> 41; 119 -> 187
        120 -> 89; 121 -> 8; 122 -> 6; 123 -> 77; 124 -> 42; 125 -> 83; 126 -> 74; 127 -> 239
        128 -> 5; 129 -> 171; 130 -> 126; 131 -> 92; 132 -> 237; 133 -> 214; 134 -> 205; 135 -> 128
        136 -> 148; 137 -> 251; 138 -> 140; 139 -> 169; 140 -> 63; 141 -> 9; 142 -> 103; 143 -> 112
        144 -> 134; 145 -> 245; 146 -> 132; 147 -> 25; 148 -> 45; 149 -> 122; 150 -> 10; 151 -> 242
        152 -> 72; 153 -> 172; 154 -> 37; 155 -> 81; 156 -> 119; 157 -> 219; 158 -> 85; 159 -> 188
        160 -> 34; 161 -> 52; 162 -> 255; 163 -> 18; 164 -> 22; 165 -> 129; 166 -> 68; 167 -> 64
        168 -> 183; 169 -> 1; 170 -> 13; 171 -> 44; 172 -> 14; 173 -> 224; 174 -> 191; 175 -> 2
        176 -> 189; 177 -> 69; 178 -> 254; 179 -> 161; 180 -> 12; 181 -> 94; 182 -> 125; 183 -> 167
        184 -> 4; 185 -> 96; 186 -> 175; 187 -> 157; 188 -> 212; 189 -> 105; 190 -> 50; 191 -> 79
        192 -> 32; 193 -> 123; 194 -> 23; 195 -> 75; 196 -> 147; 197 -> 29; 198 -> 243; 199 -> 248
        200 -> 204; 201 -> 164; 202 -> 181; 203 -> 84; 204 -> 116; 205 -> 152; 206 -> 111; 207 -> 218
        208 -> 202; 209 -> 227; 210 -> 57; 211 -> 170; 212 -> 131; 213 -> 118; 214 -> 20; 215 -> 165
        216 -> 109; 217 -> 234; 218 -> 252; 219 -> 0; 220 -> 142; 221 -> 66; 222 -> 135; 223 -> 33
        224 -> 76; 225 -> 102; 226 -> 17; 227 -> 176; 228 -> 186; 229 -> 27; 230 -> 127; 231 -> 51
        232 -> 233; 233 -> 47; 234 -> 209; 235 -> 98; 236 -> 246; 237 -> 238; 238 -> 43; 239 -> 46
        240 -> 185; 241 -> 130; 242 -> 223; 243 -> 192; 244 -> 236; 245 -> 65; 246 -> 184; 247 -> 240
        248 -> 26; 249 -> 73; 250 -> 143; 251 -> 124; 252 -> 61; 253 -> 151; 254 -> 7
        else -> 162
      }
      // The low byte and the next byte of the combined key are each reduced by the shift modulo
      // 256, giving separate keys for even and odd positions. For example, a low byte of 10 with
      // shift 24 gives -14, which is corrected to 242.
      val mixedKey = cipherKey xor seed
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each key is rotated right by 3 within 8 bits and mixed with the character just decoded.
      // Characters must therefore be processed in order, and a wrong early character corrupts the
      // rest of its parity. For instance, a key of 1 rotates to 32 before the XOR.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interning lets equal strings share one instance, and the cache write makes later calls for
      // this slot skip decoding.
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }

  // Unpacks the string pool: each part is a sequence of length-prefixed segments masked with the part's key
  private fun decodeStringPool(): Array<String?> {
    // Slots are filled in order across all parts, so the total number of segments decides which
    // slots are populated.
    val pool = arrayOfNulls<String>(25)
    var count = 0
    for ((data, firstLength, key) in listOf(Triple("", 7, 60), Triple("", 49, 22))) {
      var segmentLength = firstLength
      // Starting at -1 lets the increment at the top of the loop land on the first character; on
      // later rounds it steps just past each length character.
      var position = -1
      while (true) {
        position++
        if (position + segmentLength > data.length) break
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var i = 0
        do {
          // The mask cycles with period 7 over the segment's own index and is combined with the
          // part's key, so the same stored character decodes differently depending on its position
          // and part.
          val mask = when (i % 7) {
            0 -> 19
            1 -> 48
            2 -> 107
            3 -> 8
            4 -> 41
            5 -> 118
            else -> 77
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        pool[count++] = String(chars).intern()
        // After a segment the position points to the character holding the next segment's length,
        // which is read as its char code.
        position += segmentLength
        if (position >= data.length) break
        segmentLength = data[position].code
      }
    }
    return pool
  }
}
