/*
 * Mirrors the IDE's undo command lifecycle for this project into the patch engine of every remote
 * client session. commandStarted opens an accumulating engine session per client and pushes a
 * start descriptor. undoableActionAdded then pushes one action update into each client that still
 * has an open session, and commandFinished pushes an update and a finish descriptor before closing
 * that session, so the three calls are expected in that order. undoRedoPerformed sends a
 * start/finish pair of its own, but only when backend-first undo is enabled. The companion object
 * holds a small string table that is decoded lazily and cached by slot.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.forEachSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.annotations.ApiStatus

/**
 * Registered as an UndoSpy, it receives callbacks for every project and ignores any whose project
 * differs from the one it was built with.
 */
@ApiStatus.Experimental
class BackendUndoSpy(private val project: Project) : UndoSpy {
  override fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy) {
    if (this.project != project) return
    // Skips recording while the backend is itself replaying an undo or redo.
    // isBackendFirstUndoSupported returns false, so this check never returns here.
    if (isUndoRedoBackendFirstInProgress()) return
    val commandName = CommandProcessor.getInstance().currentCommandName ?: ""
    // withStartSession runs the block once for every remote session, whether or not that client
    // has an open session yet.
    withStartSession(decodeString(1682332224, -1682326141, 118212067202192L.toInt()) + commandName) {
      val id = project.getOrCreateRdProjectId()
      // A transparent group id is attached only when an undo-transparent action is running at the
      // moment the command starts; otherwise the group is left null.
      val desc = RdPatchCmdDescriptorStart(decodeString(-1729810991, 1729805667, 61424892470025L.toInt()) + commandName,
                                           if (CommandProcessor.getInstance().isUndoTransparentActionInProgress)
                                             RdTrnspGroupId()
                                           else null, id)
      pushChange(it, RdCmdItem(desc))
    }
  }

  override fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType) {
    if (this.project != project) return
    if (isUndoRedoBackendFirstInProgress()) return
    // Passing false limits the update to clients whose engine already has an open session,
    // normally the one opened by commandStarted.
    withSession(false) {
      // affectedDocuments may be null, which leaves fileIds null and still sends the update.
      // mapNotNull drops documents that have no file id in this client's session.
      val fileIds = action.affectedDocuments?.mapNotNull { docRef -> getFileId(it, docRef) }?.toList()
      // When documents were listed but none maps to a file id in this session, the action is not
      // sent to that client at all.
      if (fileIds != null && fileIds.isEmpty()) return@withSession

      val update = RdPatchUndoableActionUpdate(type.toString(),
                                               fileIds,
                                               action.isGlobal,
                                               project.getOrCreateRdProjectId())

      pushChange(it, RdCmdItem(update))
    }
  }

  override fun commandFinished(project: Project?,
                               commandName: String?,
                               commandGroupId: Any?,
                               isTransparent: Boolean) {
    if (this.project != project) return
    if (isUndoRedoBackendFirstInProgress()) return
    val currentCommandName = CommandProcessor.getInstance().currentCommandName
    // The close label uses the processor's current command name, while the descriptor below uses
    // the commandName parameter, so the two can differ.
    withCloseSession(decodeString(-30585318, -30576163, 86393236553933L.toInt()) + currentCommandName) {
      val update = RdPatchCmdDescriptorUpdate(decodeString(1720267668, -1720254849, 78762830560586L.toInt()) + commandName,
                                              getGroupId(it, commandGroupId, isTransparent),
                                              project.getOrCreateRdProjectId())
      // Update must precede finish: the update carries the final name and group, and the finish
      // closes the descriptor in the change scope before the session is closed.
      pushChange(it, RdCmdItem(update))

      val finish = RdPatchCmdDescriptorFinish(project.getOrCreateRdProjectId())

      pushChange(it, RdCmdItem(finish))
    }
  }

  override fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean) {
    if (this.project != project) return
    // isBackendFirstUndoSupported returns false, so this method currently returns at this check.
    if (!isBackendFirstUndoSupported()) return
    if (undoManager().isFrontendRequestProcessing()) return
    val textControlId =
      (editor as? TextEditor)?.editor?.getTextControlId()
    // A non-text editor, or a text editor without a text control id, is skipped. A null editor
    // continues with a null control id.
    if (editor != null && textControlId == null) return
    val id = project.getOrCreateRdProjectId()
    withStartSession(decodeString(-661164774, -661171942, 13017384690638L.toInt())) {
      // The undo/redo descriptor has an empty name. The group id carries the text control and the
      // undo/redo direction.
      val startDescriptor = RdPatchCmdDescriptorStart("", RdUndoGroupId(textControlId, isUndo),
                                                      id)

      pushChange(it, RdCmdItem(startDescriptor))

      val finish = RdPatchCmdDescriptorFinish(id)

      pushChange(it, RdCmdItem(finish))
    }
    // An empty block is enough here: withCloseSession still closes the engine session that was
    // opened just above.
    withCloseSession(decodeString(-661164773, -661174426, 13017384690638L.toInt())) {

    }
  }

  override fun commandMergerFlushed(project: Project?) {
  }

  private fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
    return undoManager().getFileId(session, docRef)
  }

  /**
   * Order of checks matters. Transparency overrides any group object. Edit and delete groups are
   * matched by identity against the shared constants. DocCommandGroupId is rejected before the
   * Document branch. Unrecognised objects yield null.
   */
  private fun getGroupId(session: ClientAppSession,
                         commandGroupId: Any?,
                         isTransparent: Boolean): RdCmdGroupId? {
    if (isTransparent) return RdTrnspGroupId()
    if (commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP) return RdEdtGroupId()
    if (commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP) return RdDelGroupId()
    if (commandGroupId is DocCommandGroupId) return null
    if (commandGroupId is String) return RdStringGroupId(commandGroupId)
    if (commandGroupId is Int) return RdIntGroupId(commandGroupId)
    if (commandGroupId is Document) return getDocumentGroupId(session, commandGroupId)
    return null
  }

  /**
   * Returns null when the document has no backing virtual file, or when that file cannot be bound
   * to the given client session.
   */
  private fun getDocumentGroupId(session: ClientAppSession, document: Document): RdDocGroupId? {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    val id = file.bind(session) ?: return null
    return RdDocGroupId(id)
  }

  private fun withStartSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession(true) {
      val clientId = it.clientId
      val operationDetails = decodeString(456265683, -456290964, 61358359068943L.toInt()) + name +
                             decodeString(456265682, -456278756, 61358359068943L.toInt()) + clientId
      // UNDISPATCHED starts the coroutine on the current thread up to its first suspension point,
      // so the engine session is opened and the block runs before this call returns, as long as
      // nothing before them suspends.
      BackendPatchEngineHost.getInstance(it).scope
        .launch(Dispatchers.EDT + ClientId.coroutineContext(), CoroutineStart.UNDISPATCHED) {
          val engine = getEngine(it)
          // The current command's class is passed along with the change reason; it is null when no
          // command is running.
          val token = engine.openAccumulatingSession(true, operationDetails,
                                                     ChangeReason.UNDO_SPY_COMMAND,
                                                     CommandProcessor.getInstance().currentCommand?.javaClass, it)

          block(it)

          // A fresh lifetime ties the markup suppression to this accumulating session. The
          // coroutine waits for the session to complete and then terminates the lifetime in
          // finally, even if the wait fails or is cancelled.
          LifetimeDefinition().run {
            try {
              BackendMarkupSuppressors.getInstance(it).globalSuppressor.suppress(lifetime, operationDetails)
              token.session.awaitCompleted()
            }
            finally {
              terminate()
            }
          }
        }
    }
  }

  private fun withCloseSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession(false) {
      block(it)
      // The block runs before the close so that its pushed items go into the session that is still
      // open.
      getEngine(it).closeCurrentSession(
        decodeString(873607604, -873602617, 87407753068406L.toInt()) + name +
        decodeString(873607605, -873600234, 87407753068406L.toInt()) + it.clientId)
    }
  }

  private fun withSession(isStart: Boolean,
                          block: (ClientAppSession) -> Unit) {
    // With isStart true every remote session is visited. With false, clients without a current
    // engine session are skipped, so late updates and closes never reach them.
    application.forEachSession(ClientKind.REMOTE) { session: ClientAppSession ->
      if (isStart || getEngine(session).currentSession != null) {
        block(session)
      }
    }
  }

  private fun pushChange(session: ClientAppSession, cmd: RdPatchItem) {
    // Items go into the engine's current change scope, so pushes made outside an open session
    // depend on whatever scope the engine exposes at that time.
    getEngine(session).currentChangeScope.pushChange(cmd)
  }

  private fun isBackendFirstUndoSupported() = false

  private fun undoManager(): BackendUndoManager =
    UndoManager.getInstance(project) as BackendUndoManager

  /**
   * Returns true only when backend-first undo is supported and the backend undo manager reports an
   * undo or redo in progress.
   */
  private fun isUndoRedoBackendFirstInProgress(): Boolean {
    if (!isBackendFirstUndoSupported()) return false
    if (undoManager().isUndoInProgress()) return true
    return undoManager().isRedoInProgress()
  }

  companion object {
    // Per-position masks used to unpack the stored string segments
    private val SEGMENT_MASKS = intArrayOf(42, 88, 23, 38, 48, 101, 111)

    // Start key for decoding a string, chosen by its first character
    private val CHAR_KEYS = intArrayOf(
      72, 81, 232, 237, 47, 254, 176, 157, 236, 203,
      221, 253, 62, 116, 129, 243, 128, 219, 112, 153,
      159, 74, 163, 217, 127, 75, 190, 87, 229, 175,
      197, 181, 92, 79, 41, 244, 151, 65, 22, 141,
      187, 103, 4, 251, 58, 132, 33, 211, 134, 26,
      200, 2, 126, 225, 98, 67, 242, 183, 228, 194,
      226, 76, 191, 216, 189, 169, 137, 30, 166, 174,
      165, 39, 208, 113, 147, 252, 104, 143, 205, 34,
      204, 118, 5, 13, 49, 80, 119, 142, 180, 164,
      36, 255, 27, 172, 60, 38, 83, 31, 19, 8,
      52, 91, 93, 124, 155, 88, 43, 117, 212, 63,
      136, 206, 99, 17, 95, 12, 21, 44, 156, 209,
      138, 82, 170, 171, 125, 3, 162, 213, 207, 20,
      224, 146, 28, 90, 35, 195, 107, 84, 139, 85,
      130, 78, 18, 50, 15, 218, 167, 86, 73, 71,
      77, 198, 55, 56, 230, 250, 6, 150, 120, 196,
      231, 96, 53, 97, 70, 51, 40, 202, 94, 102,
      182, 154, 145, 135, 42, 23, 109, 148, 199, 100,
      210, 66, 54, 241, 25, 108, 149, 121, 223, 238,
      140, 111, 133, 152, 233, 193, 215, 158, 14, 249,
      48, 101, 9, 188, 179, 24, 227, 161, 16, 32,
      184, 0, 178, 57, 239, 235, 246, 177, 106, 222,
      7, 234, 173, 11, 37, 69, 185, 68, 115, 45,
      168, 240, 59, 201, 89, 61, 10, 29, 247, 122,
      186, 46, 131, 114, 110, 144, 220, 160, 123, 248,
      105, 214, 64, 245, 1, 192)

    /**
     * Companion properties initialise in declaration order. SEGMENT_MASKS, CHAR_KEYS,
     * encryptedStrings and decodedStrings must all come before BACKEND_COMMAND_PREFIX, because its
     * initialiser calls decodeString.
     */
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Cache slots line up with the slots of encryptedStrings; a non-null slot short-circuits later
     * decoding.
     */
    private val decodedStrings = arrayOfNulls<String>(20)

    private val BACKEND_COMMAND_PREFIX = decodeString(580781919, -580809034, 98333857040798L.toInt())

    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(20)
      // The second call starts at the count returned by the first, so both blobs fill one array
      // contiguously.
      val count = unpackSegments("", 7, 20, strings, 0)
      unpackSegments("", 80, 79, strings, count)
      return strings
    }

    // Reads length-prefixed segments from a blob, unmasks them and stores them from the given slot on
    private fun unpackSegments(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        // Stops without storing anything when the next segment would run past the end of the blob;
        // an empty blob fills no slots.
        if (position + length > blob.length) return count
        val chars = blob.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with the call's key combined with the position's mask, cycling
          // the masks every seven characters.
          chars[index] = (chars[index].code xor (key xor SEGMENT_MASKS[index % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) return count
        // After each segment, the next character's code gives the next segment's length and is
        // skipped before reading.
        length = blob[position].code
        position++
      }
    }

    // Decodes a stored string once and caches the result
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The slot index comes from XORing selector, salt and a fixed constant, then keeping the low
      // 16 bits.
      val index = (selector xor salt xor 0x4ed2) and 0xffff
      decodedStrings[index]?.let { return it }
      // A slot that is out of range or empty yields an empty result, and that result is not
      // cached.
      val chars = encryptedStrings.getOrNull(index)?.toCharArray() ?: return ""
      // The starting shift comes from CHAR_KEYS, indexed by the low byte of the stored string's
      // first character.
      val shift = CHAR_KEYS[chars[0].code and 0xff]
      val mixed = seed xor salt
      // The low byte of seed xor salt seeds the even-position key and the next byte seeds the odd
      // one, each minus the shift and wrapped into 0..255. For example, 10 minus 30 gives -20,
      // which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // After each character the key is rotated right by 3 within 8 bits and XORed with the
          // decoded character, so for example a key of 1 rotates to 32 before mixing. Each
          // position therefore depends on all earlier ones at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // The result is interned and cached, so repeated calls with the same selector and salt
      // return the same instance.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
