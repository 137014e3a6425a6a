/*
 * Wraps the platform mod-command executor so that, on a backend serving remote clients, commands a
 * guest may not run are replaced by an error command before execution. The interactive and batch
 * paths each test the command tree against their own allowlist, recursing into composites, and
 * hand either the original or the error command to the superclass. The AltEnterMenu switches gate
 * both checks, and the guest test resolves the client session from the editor or from the current
 * client id. The registry key and the message key come from a packed string table in the companion
 * object, which is unpacked once and decoded lazily per entry.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

class RemoteModCommandExecutor : ModCommandExecutorImpl() {

  /**
   * Read from the registry on every access rather than cached, so toggling the key takes effect on
   * the next interactive check.
   */
  private val canShowDialog: Boolean
    get() = Registry.`is`(decryptString(-35782110 + 53641, -35782110 + 36479, 13773995866521L.toInt()))

  /**
   * Built once per executor instance and reused as the substitute for every rejected command, on
   * both the interactive and the batch path.
   */
  private val commandIsNotAvailable = ModCommand.error(
    SplitBackendBundle.message(decryptString(-342616980 + 2553, 342616980 - 16010, 21621207970901L.toInt())))

  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    // The substitution happens only when the menu switch is on, the editor's client is a guest,
    // and some part of the command tree is outside the interactive allowlist; in every other case
    // the command passes through unchanged.
    val availableCommand = if (AltEnterMenu.isEnabled() && isGuest(editor) && !command.isAvailableForInteractive()) {
      commandIsNotAvailable
    }
    else command
    super.executeInteractively(context, availableCommand, editor)
  }

  /**
   * An empty composite counts as available, because all() on no children yields true.
   */
  private fun ModCommand.isAvailableForInteractive(): Boolean {
    // With the menu switch off, only composites pass, and their children are not inspected.
    if (AltEnterMenu.isDisabled()) return this is ModCompositeCommand
    // The when has no else branch, so adding a new ModCommand subtype makes it non-exhaustive
    // until the subtype is classified here.
    return when (this) {
      is ModCompositeCommand -> commands().all { it.isAvailableForInteractive() }

      is ModChooseAction,
      is ModCopyToClipboard,
      is ModOpenUrl,
      is ModCreateFile,
      is ModDeleteFile,
      is ModMoveFile,
      is ModDisplayMessage,
      is ModHighlight,
      is ModNavigate,
      is ModNothing,
      is ModStartRename,
      is ModStartTemplate,
      is ModUpdateFileText,
      is ModUpdateReferences -> true

      is ModShowConflicts,
      is ModEditOptions -> canShowDialog

      is ModUpdateSystemOptions -> false
    }
  }

  /**
   * The batch path has no editor, so the guest test falls back to the current client id.
   */
  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    // Unlike the interactive path, the command is also replaced when AltEnterMenu.isDisabled()
    // holds, with no guest test needed.
    return if (AltEnterMenu.isEnabled() && (AltEnterMenu.isDisabled() || isGuest()) && !command.isAvailableForBatch()) {
      super.executeInBatch(context, commandIsNotAvailable)
    }
    else {
      super.executeInBatch(context, command)
    }
  }

  /**
   * Matches the interactive allowlist, except that conflict and option-editing commands pass
   * without the registry check.
   */
  private fun ModCommand.isAvailableForBatch(): Boolean {
    if (!AltEnterMenu.isEnabled()) return this is ModCompositeCommand
    return when (this) {
      is ModCompositeCommand -> commands().all { it.isAvailableForBatch() }

      is ModChooseAction,
      is ModCopyToClipboard,
      is ModOpenUrl,
      is ModCreateFile,
      is ModDeleteFile,
      is ModMoveFile,
      is ModDisplayMessage,
      is ModHighlight,
      is ModNavigate,
      is ModNothing,
      is ModStartRename,
      is ModStartTemplate,
      is ModUpdateFileText,
      is ModUpdateReferences,
      is ModShowConflicts,
      is ModEditOptions -> true

      is ModUpdateSystemOptions -> false
    }
  }

  /**
   * Returns false whenever the menu switch is off or no application session is found for the
   * chosen client.
   */
  private fun isGuest(editor: Editor? = null): Boolean {
    val isFlagDisabled = AltEnterMenu.isDisabled()
    // The editor's owning client is consulted only when the switch is on and an editor was given.
    val clientId = if (isFlagDisabled || editor == null) null else ClientEditorManager.getClientId(editor)

    // A null editor client falls back to ClientId.current, so a batch call judges the caller's own
    // session.
    val appSession = ClientSessionsManager.getAppSession(if (isFlagDisabled) ClientId.current else clientId ?: ClientId.current)
    if (isFlagDisabled || appSession == null) return false
    return appSession.isGuest
  }

  companion object {
    // Packed string table, unpacked once when the class is loaded
    private val encryptedStrings: Array<String?>
    /**
     * Holds one lazily decoded string per table slot; a null slot means that entry has not been
     * decoded yet.
     */
    private val decryptedStrings: Array<String?>

    init {
      // The table has room for 11 entries; each unpacked chunk fills the next free slot in order.
      val strings = arrayOfNulls<String>(11)
      var count = 0
      // Each packed blob is a sequence of chunks, every chunk followed by the length of the next one
      for ((packed, firstChunkLength) in arrayOf("" to 0x1a, "" to 0x13)) {
        // The first chunk's length comes from the pair, and every later length is read from the
        // character that follows the preceding chunk.
        var chunkLength = firstChunkLength
        var offset = -1
        while (true) {
          // Starting at -1 and incrementing here skips the length character. For example, a first
          // chunk of 26 reads offsets 0 to 25, the length of the next chunk is taken from offset
          // 26, and that chunk starts at offset 27.
          offset++
          if (offset + chunkLength > packed.length) break
          val chars = packed.substring(offset, offset + chunkLength).toCharArray()
          for (position in chars.indices) {
            // Each character is XORed with 75 combined with a key chosen by its position modulo 7,
            // so the mask repeats every seven characters.
            chars[position] = (chars[position].code xor (75 xor chunkKey(position))).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += chunkLength
          if (offset >= packed.length) break
          // The character's code point is used directly as the next chunk length.
          chunkLength = packed[offset].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(11)
    }

    /**
     * Per-position mask table for the first unpacking stage, indexed by position modulo 7.
     */
    private fun chunkKey(position: Int): Int = when (position % 7) {
      0 -> 85
      1 -> 34
      2 -> 101
      3 -> 19
      4 -> 24
      5 -> 38
      else -> 52
    }

    /**
     * Maps a byte value (0 to 254, with else covering 255) to the shift subtracted from both
     * starting keys in decryptString.
     */
    private fun keyShift(first: Int): Int = when (first) {
      0 -> 231
      1 -> 8
      2 -> 172
      3 -> 43
      4 -> 201
      5 -> 156
      6 -> 92
      7 -> 60
      8 -> 146
      9 -> 158
      10 -> 65
      11 -> 144
      12 -> 175
      13 -> 77
      14 -> 107
      15 -> 194
      16 -> 180
      17 -> 168
      18 -> 217
      19 -> 41
      20 -> 113
      21 -> 47
      22 -> 230
      23 -> 59
      24 -> 223
      25 -> 28
      26 -> 162
      27 -> 209
      28 -> 255
      29 -> 216
      30 -> 247
      31 -> 46
      32 -> 140
      33 -> 58
      34 -> 70
      35 -> 48
      36 -> 225
      37 -> 4
      38 -> 53
      39 -> 169
      40 -> 101
      41 -> 154
      42 -> 184
      43 -> 240
      44 -> 245
      45 -> 37
      46 -> 196
      47 -> 21
      48 -> 159
      49 -> 106
      50 -> 120
      51 -> 22
      52 -> 90
      53 -> 50
      54 -> 12
      55 -> 206
      56 -> 227
      57 -> 75
      58 -> 83
      59 -> 171
      60 -> 115
      61 -> 25
      62 -> 91
      63 -> 238
      64 -> 104
      65 -> 71
      66 -> 33
      67 -> 66
      68 -> 9
      69 -> 129
      70 -> 11
      71 -> 218
      72 -> 149
      73 -> 152
      74 -> 15
      75 -> 10
      76 -> 176
      77 -> 103
      78 -> 23
      79 -> 235
      80 -> 254
      81 -> 87
      82 -> 181
      83 -> 136
      84 -> 211
      85 -> 239
      86 -> 133
      87 -> 205
      88 -> 138
      89 -> 119
      90 -> 26
      91 -> 16
      92 -> 161
      93 -> 14
      94 -> 40
      95 -> 117
      96 -> 32
      97 -> 78
      98 -> 109
      99 -> 100
      100 -> 86
      101 -> 220
      102 -> 80
      103 -> 102
      104 -> 64
      105 -> 179
      106 -> 212
      107 -> 234
      108 -> 5
      109 -> 38
      110 -> 110
      111 -> 160
      112 -> 202
      113 -> 195
      114 -> 165
      115 -> 243
      116 -> 200
      117 -> 72
      118 -> 219
      119 -> 145
      120 -> 250
      121 -> 167
      122 -> 61
      123 -> 148
      124 -> 18
      125 -> 124
      126 -> 192
      127 -> 139
      128 -> 63
      129 -> 143
      130 -> 19
      131 -> 7
      132 -> 198
      133 -> 36
      134 -> 114
      135 -> 163
      136 -> 39
      137 -> 54
      138 -> 122
      139 -> 82
      140 -> 89
      141 -> 105
      142 -> 99
      143 -> 131
      144 -> 155
      145 -> 111
      146 -> 142
      147 -> 193
      148 -> 125
      149 -> 94
      150 -> 42
      151 -> 2
      152 -> 35
      153 -> 73
      154 -> 62
      155 -> 189
      156 -> 95
      157 -> 251
      158 -> 56
      159 -> 164
      160 -> 213
      161 -> 130
      162 -> 170
      163 -> 98
      164 -> 244
      165 -> 188
      166 -> 127
      167 -> 27
      168 -> 207
      169 -> 29
      170 -> 17
      171 -> 24
      172 -> 190
      173 -> 246
      174 -> 13
      175 -> 112
      176 -> 147
      177 -> 203
      178 -> 191
      179 -> 153
      180 -> 222
      181 -> 185
      182 -> 79
      183 -> 88
      184 -> 134
      185 -> 52
      186 -> 135
      187 -> 118
      188 -> 137
      189 -> 186
      190 -> 81
      191 -> 232
      192 -> 249
      193 -> 252
      194 -> 6
      195 -> 174
      196 -> 241
      197 -> 199
      198 -> 150
      199 -> 45
      200 -> 178
      201 -> 215
      202 -> 51
      203 -> 31
      204 -> 128
      205 -> 3
      206 -> 132
      207 -> 84
      208 -> 108
      209 -> 123
      210 -> 221
      211 -> 173
      212 -> 187
      213 -> 34
      214 -> 183
      215 -> 141
      216 -> 1
      217 -> 93
      218 -> 226
      219 -> 20
      220 -> 229
      221 -> 182
      222 -> 236
      223 -> 242
      224 -> 214
      225 -> 85
      226 -> 121
      227 -> 116
      228 -> 126
      229 -> 55
      230 -> 166
      231 -> 204
      232 -> 197
      233 -> 253
      234 -> 44
      235 -> 151
      236 -> 68
      237 -> 177
      238 -> 97
      239 -> 237
      240 -> 67
      241 -> 157
      242 -> 0
      243 -> 224
      244 -> 96
      245 -> 248
      246 -> 233
      247 -> 69
      248 -> 30
      249 -> 210
      250 -> 208
      251 -> 228
      252 -> 57
      253 -> 76
      254 -> 49
      else -> 74
    }

    // Decodes a table entry on first use and caches the result
    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of the combined value form the index, so differing selectors can
      // address the same slot.
      val index = (selector xor salt xor 0xffffaa30.toInt()) and 0xffff
      // An index outside the table, or a slot that was never filled, yields an empty string
      // instead of throwing.
      if (encryptedStrings.getOrNull(index) == null) return ""
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The shift depends on the low byte of the entry's first stored character, which is read
        // before that character is itself decoded.
        val shift = keyShift(chars[0].code and 0xff)
        val mixed = seed xor salt
        // The low byte of seed XOR salt seeds the even-position key; subtracting the shift and
        // adding 256 when negative keeps it in the range 0 to 255.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        // The second byte of seed XOR salt seeds the odd-position key, wrapped into 0 to 255 the
        // same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          val c = chars[position]
          if (position % 2 == 0) {
            chars[position] = (c.code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the character just
            // decoded, so each character depends on every earlier character of the same parity and
            // decoding must run from the start. For example, a key of 1 rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Stored in the cache so that later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
