/*
 * A popup that, when no reflection handler is given, keeps its configuration in BePopupSettings
 * instead of Swing state. It turns show requests into a position context plus a BeAbstractPopup
 * model built from those settings. With a reflection handler, most overrides defer to
 * AbstractPopup, some still mirror values into settings, and the built model is passed to the
 * handler. Most show variants record a context through trySetContext and then call show(owner:
 * Component?). For non-local sessions that method registers the model in the session's
 * activePopups map and tears the popup down when that entry is removed. dispose removes the entry
 * for remote sessions, and a companion keeps the id counter and a cached string decoder.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.text
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * Creates and shows [BeAbstractPopup] using UI DSL.
 */
open class BackendBeAbstractPopup constructor(
  val settings: BePopupSettings,
  var popupContentProvider: BePopupContentProvider,
  private val reflectionHandler: BackendBePopupReflectionHandler? = null
) : AbstractPopup() {

  /**
   * Unique per instance, taken from the companion's AtomicInteger. It is the key in activePopups
   * and the fallback id when looking up the popup window.
   */
  private val popupId = idCounter.incrementAndGet()

  init {
    // Runs during construction, after popupId is assigned, so the provider can adjust settings
    // before any override reads them.
    popupContentProvider.modifySettings(settings)
  }

  /**
   * isShown and isVisible become true only at the end of show and are cleared in dispose.
   */
  private var isShown = false
  private var isVisible = false
  /**
   * Lets dispose run its body only once.
   */
  private var isDisposed = false

  /**
   * A non-null handler switches most overrides to plain AbstractPopup behaviour.
   */
  private val isOriginalWithReflection: Boolean
    get() = reflectionHandler != null

  /**
   * Built anew on each show call and set to null when this popup's activePopups entry is removed.
   */
  private var popupModel: BeAbstractPopup? = null

  override fun addListener(listener: JBPopupListener) {
    super.addListener(listener)
    // Also kept in settings because show calls beforeShown on every listener found there.
    settings.popupListeners.add(listener)
  }

  override fun setAdText(s: String, alignment: Int) {
    if (isOriginalWithReflection) {
      super.setAdText(s, alignment)
    }
    else {
      settings.adText = s
    }
  }

  override fun getTitle(): CaptionPanel {
    if (isOriginalWithReflection) {
      return super.getTitle()
    }

    val text = settings.title?.text

    // A null or empty title leaves a plain CaptionPanel; only non-empty text gets a TitlePanel
    // with the settings' icons.
    var titlePanel: CaptionPanel = CaptionPanel()
    if (!text.isNullOrEmpty()) {
      titlePanel = TitlePanel(settings.titleIcon.regular, settings.titleIcon.inactive).apply {
        setText(text)
      }
    }
    return titlePanel
  }

  override fun setCaption(title: String) {
    if (isOriginalWithReflection) {
      super.setCaption(title)
    }
    // Stored in settings in both modes, unlike setAdText, which writes settings only without a
    // handler.
    settings.setTitle(title)
  }

  override fun isModalContext(): Boolean {
    if (isOriginalWithReflection) {
      return super.isModalContext()
    }
    return settings.isModal
  }

  override fun setFinalRunnable(finalRunnable: Runnable?) {
    if (isOriginalWithReflection) {
      super.setFinalRunnable(finalRunnable)
    }
    else {
      popupContentProvider.finalRunnable = finalRunnable
    }
  }

  override fun setRequestFocus(requestFocus: Boolean) {
    if (isOriginalWithReflection) {
      super.setRequestFocus(requestFocus)
    }
    // In handler mode the value goes both to AbstractPopup and to settings.
    settings.requestFocus = requestFocus
  }

  override fun setMinimumSize(size: Dimension?) {
    if (isOriginalWithReflection) {
      super.setMinimumSize(size)
    }
    settings.minimumSize = size
  }

  override fun setSpeedSearchAlwaysShown() {
    if (isOriginalWithReflection) {
      super.setSpeedSearchAlwaysShown()
    }
    settings.speedSearchAlwaysShown = true
  }

  override fun setSpeedSearchEmptyText(text: String?) {
    if (isOriginalWithReflection) {
      super.setSpeedSearchEmptyText(text)
    }
    settings.speedSearchEmptyText = text
  }

  override fun isVisible(): Boolean {
    if (isOriginalWithReflection) {
      return super.isVisible()
    }
    // All three must hold, so this is false before the first show, after the model is cleared on
    // removal, and while the model is unbound.
    return popupModel != null && isVisible && popupModel!!.isBound
  }

  override fun isPersistent(): Boolean {
    if (isOriginalWithReflection) {
      return super.isPersistent()
    }
    // Persistent only when neither cancel-on-click-outside nor cancel-on-other-window-open is set.
    return !settings.cancelOnClickOutside && !settings.cancelOnOtherWindowOpen
  }

  override fun getContent(): JComponent {
    if (isOriginalWithReflection) {
      return super.getContent()
    }
    return popupContentProvider.getInitialContent()
  }

  override fun showInCenterOf(aComponent: Component) {
    if (isOriginalWithReflection) {
      super.showInCenterOf(aComponent)
      return
    }

    // A null id means the component is not registered in the session's converter storage, so local
    // Swing placement is used instead.
    val componentId = ConverterStorage.getComponentId(aComponent, settings.session)

    if (componentId == null) {
      super.showInCenterOf(aComponent)
      return
    }

    // Pairs the owner's CENTER anchor with the popup's TOP_LEFT, the same owner-then-popup order
    // that showImpl passes.
    val popupRelativePoint = BePopupRelativePoint(
      UIElementId(componentId.toString()),
      BeComponentAnchor.CENTER,
      BeComponentAnchor.TOP_LEFT
    )

    trySetContext(BePopupPositionComponentContext(popupRelativePoint))
    show(aComponent)
  }

  override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
    if (isOriginalWithReflection) {
      super.showUnderneathOf(aComponent)
      return
    }

    val componentId = ConverterStorage.getComponentId(aComponent, settings.session)

    if (componentId == null) {
      super.showUnderneathOf(aComponent, useAlignment)
      return
    }

    // The owner's bottom-left meets the popup's top-left, so the popup opens directly below the
    // component.
    val popupRelativePoint = BePopupRelativePoint(
      UIElementId(componentId.toString()),
      BeComponentAnchor.BOTTOM_LEFT,
      BeComponentAnchor.TOP_LEFT
    )
    trySetContext(BePopupPositionComponentContext(popupRelativePoint))
    show(aComponent)
  }

  override fun show(point: RelativePoint) {
    if (isOriginalWithReflection) {
      super.show(point)
      return
    }

    // Uses the explicit preferred size if one was set, otherwise the current size, as the size
    // hint for the point context.
    val preferredSize = if (content.isPreferredSizeSet) content.preferredSize else content.size
    val context = BeBackendContextProvider.getPointContext(settings.session, point, preferredSize)
    // A null context leaves settings.context untouched, and the popup is still shown.
    if (context != null) { trySetContext(context) }
    show(point.component)
  }

  override fun canShow(): Boolean {
    if (isOriginalWithReflection) {
      return super.canShow()
    }
    return true
  }

  override fun getSize(): Dimension {
    // Falls back from the size in settings, to AbstractPopup's size, to the content's preferred
    // size.
    return settings.size ?: super.getSize() ?: popupContentProvider.getInitialContent().preferredSize
  }

  override fun showInBestPositionFor(dataContext: DataContext) {
    if (isOriginalWithReflection) {
      super.showInBestPositionFor(dataContext)
      return
    }

    val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
    when {
      // No component, or the popup's own content, gets a data-context position with that component
      // (possibly null) as owner.
      component == null || component == content -> {
        trySetContext(BePopupPositionDataContextContext())
        show(component as Component?)
      }
      isUnderDirectTransfer(component) -> {
        // Under direct transfer, the location is computed locally and shown through
        // show(RelativePoint), which derives a point context.
        val position = JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)
        show(position)
      }
      else -> {
        trySetContext(BePopupPositionDataContextContext())
        show(component as Component?)
      }
    }
  }

  override fun showInBestPositionFor(editor: Editor) {
    if (isOriginalWithReflection) {
      super.showInBestPositionFor(editor)
      return
    }

    // If the editor has no text control id for this session, the method returns without showing
    // anything.
    val textControlId = BackendEditorHost.textControlIdForSession(editor, settings.session) ?: return

    // When an anchor position is stored on the editor, it is converted from visual to logical
    // coordinates so the anchor carries line, column and lean direction.
    val offset = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
    if (offset == null) {
      trySetContext(BePopupPositionEditorContext(textControlId))
      show(editor.contentComponent)
    }
    else {
      val lineColumn = editor.visualToLogicalPosition(offset)
      val line = lineColumn.line
      val column = lineColumn.column
      val forward = lineColumn.leansForward

      val editorAnchor = BeEditorAnchor(line, column, forward)
      trySetContext(BePopupPositionEditorAnchorContext(editorAnchor, textControlId))
      show(editor.contentComponent)
    }
  }

  override fun showInScreenCoordinates(owner: Component, point: Point) {
    if (isOriginalWithReflection) {
      super.showInScreenCoordinates(owner, point)
      return
    }

    // Screen coordinates are sent as they are, with no owner-relative anchor.
    val positionContext = BePopupPositionScreenPointContext(point.x, point.y)
    trySetContext(positionContext)
    show(owner)
  }

  override fun showInFocusCenter() {
    if (isOriginalWithReflection) {
      super.showInFocusCenter()
      return
    }

    trySetContext(BePopupPositionFocusContext())
    // The focused component becomes the owner. It may be null, which show accepts.
    val focusedComponent: Component? = WindowManager.getInstance().getFocusedComponent(project)
    show(focusedComponent)
  }

  override fun showImpl(showOptions: PopupShowOptionsBuilder) {
    if (isOriginalWithReflection) {
      super.showImpl(showOptions)
      return
    }

    val optionsImpl = showOptions.build()
    val componentId = ConverterStorage.getComponentId(optionsImpl.owner, settings.session)
    val ownerAnchor = optionsImpl.ownerAnchor

    // Relative placement needs both a registered owner and an owner anchor; otherwise the options'
    // screen coordinates are used.
    if (componentId != null && ownerAnchor != null) {

      val popupPoint = BePopupRelativePoint(
        UIElementId(componentId.toString()),
        ownerAnchor.toBeComponentAnchor(),
        optionsImpl.popupAnchor.toBeComponentAnchor())

      trySetContext(BePopupPositionComponentContext(popupPoint))
    }
    else {
      trySetContext(BePopupPositionScreenPointContext(optionsImpl.screenX, optionsImpl.screenY))
    }
    show(optionsImpl.owner)
  }

  override fun showCenteredInCurrentWindow(project: Project) {
    if (isOriginalWithReflection) {
      super.showCenteredInCurrentWindow(project)
      return
    }

    // Identifies the project by its rd id, so the window is chosen from the project.
    trySetContext(BePopupPositionActiveWindowContext(project.rdProjectId))
    val owner: Component? = AbstractPopup.getCurrentWindow(project)
    show(owner)
  }

  /**
   * The first context wins: a context already in settings is kept, so later show requests on the
   * same settings do not move the popup.
   */
  private fun trySetContext(popupContext: BePopupPositionContext) {
    if (settings.context == null) {
      settings.context = popupContext
    }
  }

  override fun setSize(size: Dimension) {
    if (isOriginalWithReflection) {
      super.setSize(size)
    }
    settings.size = size

    // Lux popups are resized through the model's resize signal
    if (popupContentProvider is BeLuxPopupContentProvider) {
      val resize = popupModel?.resize ?: return
      // A size cleared to null here would fall back to the default control size.
      val beControlSize = settings.size?.toBeControlSize() ?: BeControlSizes.defaultSize
      resize.fire(beControlSize)
    }
  }

  override fun pack(width: Boolean, height: Boolean) {
    if (isOriginalWithReflection) {
      super.pack(width, height)
    }
    // Ignores the width and height flags and fires the default size. Before the first show there
    // is no model, so nothing happens.
    val resize = popupModel?.resize ?: return
    resize.fire(BeControlSizes.defaultSize)
  }

  override fun cancel(e: InputEvent?) {
    // The model's result is set to CANCEL before AbstractPopup runs its own cancel handling.
    popupModel?.result?.set(DialogResult.CANCEL)

    // The stacking dispatcher is notified only when an application instance exists.
    if (ApplicationManager.getApplication() != null) {
      StackingPopupDispatcher.getInstance().onPopupHidden(this)
    }

    super.cancel(e)
  }

  override fun dispose() {
    // A repeated dispose returns early, so the teardown below runs once.
    if (isDisposed) {
      return
    }

    // CLOSE is set before cancel writes CANCEL, so the result handler registered in show can
    // dispose the popup window on CLOSE.
    popupModel?.result?.set(DialogResult.CLOSE)
    cancel(null)
    isDisposed = true
    UIUtil.markAsShowing(content, false)
    isShown = false
    isVisible = false

    val session = settings.session

    // Removing the entry triggers the removal callback registered in show, which terminates the
    // popup's lifetime and runs the final runnable.
    if (session.isRemote) {
      BackendPopupModelHost.getInstance(session).uiModel.activePopups.remove(popupId)
    }

    super.dispose()
  }

  override fun isDisposed(): Boolean {
    if (isOriginalWithReflection) {
      return super.isDisposed()
    }
    return isDisposed
  }

  override fun getBestPositionFor(dataContext: DataContext): Point {
    if (isOriginalWithReflection) {
      return super.getBestPositionFor(dataContext)
    }
    // Without a handler no position is computed, and an empty Point is returned.
    return Point()
  }

  override fun removeListener(listener: JBPopupListener) {
    super.removeListener(listener)
    settings.popupListeners.remove(listener)
  }

  override fun isFocused(): Boolean {
    if (isOriginalWithReflection) {
      return super.isFocused()
    }
    return false
  }

  override fun moveToFitScreen() {
    if (isOriginalWithReflection) {
      super.moveToFitScreen()
    }
  }

  override fun isNativePopup(): Boolean {
    if (isOriginalWithReflection) {
      return super.isNativePopup()
    }
    return false
  }

  /**
   * No-op hook that subclasses may override.
   */
  open fun setShowHints(show: Boolean) {

  }

  /**
   * Copies AWT width and height into a custom control size.
   */
  private fun Dimension.toBeControlSize(): BeControlSize = BeControlSizeCustom(width, height)

  override fun show(owner: Component) {
    // Sends the non-null public overload to the internal overload, which accepts a null owner.
    show(owner as Component?)
  }

  internal fun show(owner: Component?) {
    // Null entries in the listener list are skipped by the safe call.
    for (listener in settings.popupListeners) {
      listener?.beforeShown(LightweightWindowEvent(this))
    }

    // Each show gets a fresh lifetime nested in the eternal one. In this class it is terminated
    // only by the activePopups removal callback.
    val lifetimeDef = Lifetime.eternal.createNested()
    settings.owner = owner
    // The owner is written to settings before getBeModel is called with the new lifetime, this
    // popup and the content provider.
    popupModel = settings.getBeModel(lifetimeDef, this, popupContentProvider)
    // Marks the content with a client property whose key comes from decodeString, set to true.
    content.putClientProperty(decodeString(-427288200 - 1642, 427288200 - 17198, 99522554906146L.toInt()), true)

    val myModality = ModalityState.current()
    val session = settings.session
    val isLocal = session.isLocal

    // Local sessions skip registration, window tracking and the removal callback entirely.
    if (!isLocal) {

      val uiModel = BackendPopupModelHost.getInstance(session).uiModel

      // Only focusable popups in controller sessions get a BackendPopupWindow stored in the
      // converter storage under the model for this lifetime.
      if (settings.focusable && session.isController) {
        val converterStorage = ConverterStorage.getInstance(session)

        val window = BackendPopupWindow(ComponentUtil.getWindow(owner))

        converterStorage.storeComponent(window, popupModel!!, lifetimeDef)
        // Only a CLOSE result acts. It finds the window by the model's data id, or popupId if that
        // is unset, and disposes it.
        popupModel!!.result.advise(lifetimeDef) {
          if (it != DialogResult.CLOSE) {
            return@advise
          }
          val id = popupModel!!.dataId.valueOrNull ?: popupId
          getPopupWindow(id, session)?.dispose()
        }
      }

      // The trace message is made of decoded pieces plus the popup id and the session's client id.
      Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
        decodeString(-427288200 - 1645, 427288200 - 21131, 99522554906146L.toInt()) + popupId +
        decodeString(-427288200 - 1646, -427288200 + 10919, 99522554906146L.toInt()) + session.clientId)

      val modalityProtocolEntitiesHost = PermittedModalityProtocolEntities.getInstance()
      // Lets the model be pumped under the modality that was current when show began.
      modalityProtocolEntitiesHost.setModalityForPumping(lifetimeDef, popupModel!!, myModality)
      // Publishing the model under popupId makes the popup active for the client.
      uiModel.activePopups[popupId] = popupModel!!

      // Removing this key, from dispose or from any other party, runs the teardown below under the
      // captured modality.
      uiModel.activePopups
        .adviseRemoveItem(lifetimeDef, popupId, myModality) {
          Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
            decodeString(-1051050330 - 35748, 1051050330 + 17471, 86551129875998L.toInt()) + popupId +
            decodeString(-1051050330 - 35745, -1051050330 - 42525, 86551129875998L.toInt()) + session.clientId)

          // The OK state comes from settings before teardown.
          setOk(settings.ok)

          // The model is cleared before the lifetime ends, so isVisible already reports false.
          popupModel = null

          BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
            Logger.getInstance(BackendBeAbstractPopup::class.java).trace(
              decodeString(-1177926090 - 33285, 1177926090 + 46404, 49167607632171L.toInt()) + session.clientId)
            // Terminating the lifetime drops the stored window, the modality pumping and the
            // advice bound to it before the popup is cancelled and the final runnable runs.
            lifetimeDef.terminate()
            this.cancel()
            popupContentProvider.finalRunnable?.run()
          }
        }
    }

    // beforeShow runs only for controller sessions, after any registration above.
    if (session.isController) {
      beforeShow()
    }

    if (isOriginalWithReflection) {
      // The reflection handler receives the model that was just built.
      reflectionHandler?.reflectedPopupWasShown(this, popupModel!!)
    }

    // loaded fires first, then a resize to the default size.
    popupModel!!.loaded.fire()
    popupModel!!.resize.fire(BeControlSizes.defaultSize)

    UIUtil.markAsShowing(content, true)
    // The owner becomes the content's foster parent. It may be null.
    UIUtil.setFosterParent(content, owner)

    SwingUtilities.getWindowAncestor(component)?.let {
      if (it is JWindow) {
        // Stores this popup on the root pane of a JWindow ancestor, under a key from decodeString.
        it.rootPane?.putClientProperty(decodeString(-427288200 - 1651, -427288200 + 8603, 99522554906146L.toInt()), this)
      }
    }
    isShown = true
    isVisible = true
  }

  companion object {
    /**
     * Per-position masks used in unpackStrings: character i is XORed with its literal's key XOR
     * entry i % 7.
     */
    private val UNPACK_KEYS = intArrayOf(14, 82, 61, 29, 81, 106, 106)

    /**
     * Lookup table indexed by the low byte of an encoded string's first character, giving the
     * shift in decodeString.
     */
    private val TABLE = intArrayOf(217, 79, 133, 60, 158, 51, 29, 33, 233, 37, 97, 216, 12, 157, 186, 112, 199, 206, 145, 26, 11, 76, 66, 19, 71, 151, 0, 89, 221, 17, 126, 108, 134, 63, 248, 208, 156, 8, 149, 28, 224, 58, 234, 214, 117, 14, 147, 67, 138, 168, 75, 200, 6, 180, 27, 130, 164, 160, 159, 114, 187, 95, 98, 249, 202, 91, 175, 185, 231, 166, 191, 1, 195, 225, 42, 140, 131, 68, 220, 2, 167, 192, 179, 173, 207, 196, 247, 146, 250, 135, 190, 127, 3, 88, 18, 165, 113, 102, 57, 223, 227, 38, 144, 240, 39, 96, 56, 174, 170, 197, 139, 193, 92, 9, 120, 36, 41, 209, 198, 109, 4, 7, 230, 31, 155, 116, 110, 201, 183, 77, 154, 93, 125, 213, 148, 105, 251, 90, 239, 83, 172, 94, 103, 232, 106, 171, 101, 237, 25, 35, 24, 87, 115, 246, 47, 124, 32, 205, 176, 236, 189, 229, 142, 243, 226, 84, 70, 212, 15, 204, 50, 104, 128, 30, 137, 46, 132, 161, 184, 228, 16, 64, 10, 81, 107, 163, 49, 74, 215, 141, 143, 218, 20, 111, 235, 43, 5, 253, 119, 55, 22, 123, 69, 62, 153, 65, 245, 244, 219, 162, 61, 252, 21, 211, 13, 255, 241, 194, 242, 169, 40, 82, 85, 238, 59, 136, 150, 44, 177, 53, 222, 34, 100, 178, 188, 48, 182, 52, 72, 78, 86, 203, 54, 118, 152, 80, 254, 210, 23, 73, 122, 45, 121, 129, 99, 181)

    private val encodedStrings = unpackStrings()
    /**
     * Cache filled lazily by decodeString, one slot per index.
     */
    private val decodedStrings = arrayOfNulls<String>(38)

    private val idCounter = AtomicInteger()

    /**
     * Returns the companion object itself.
     */
    fun getGuard(): Any? = this

    /**
     * Looks up a component by data id in the session's converter storage. Returns null unless it
     * is a Window.
     */
    fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
      val converterStorage = ConverterStorage.getInstance(session)
      return converterStorage.tryGetComponentByDataId(popupId) as? Window
    }

    // Splits each packed literal into length-prefixed pieces and unmasks them
    private fun unpackStrings(): Array<String?> {
      // Holds the unpacked pieces in the order they are read, which is the order decodeString
      // indexes.
      val strings = arrayOfNulls<String>(38)
      var count = 0
      for ((packed, firstLength, key) in listOf(Triple("", 8, 81), Triple("", 13, 76))) {
        // The first piece's length comes from the triple; each later length is the code of the
        // character right after the previous piece.
        var length = firstLength
        var position = -1
        while (true) {
          position++
          if (position + length > packed.length) break
          val charArray = packed.substring(position, position + length).toCharArray()
          for (i in charArray.indices) {
            charArray[i] = (charArray[i].code xor (key xor UNPACK_KEYS[i % 7])).toChar()
          }
          strings[count++] = String(charArray).intern()
          // Moves to the length character. The next iteration's increment then skips it to the
          // piece's first character.
          position += length
          if (position >= packed.length) {
            break
          }
          length = packed[position].code
        }
      }
      return strings
    }

    private fun decodeString(id: Int, mask: Int, seed: Int) : String
    {
      // XORs id, seed and 0x553F and keeps the low 16 bits. For example, a combined value of
      // 0x10005 gives index 5.
      val index = (id xor seed xor 0x553F) and 0xFFFF
      if (decodedStrings[index] == null) {
        // An index with no unpacked string returns an empty string, and nothing is cached.
        val charArray = encodedStrings.getOrNull(index)?.toCharArray() ?: return ""
        val shift = TABLE[charArray[0].code and 0xFF]
        val key = mask xor seed
        // The low byte minus the shift, wrapped into 0..255. For example, low byte 16 and shift 32
        // give -16, which becomes 240.
        var evenKey = (key and 0xFF) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Same derivation from the key's second byte, used for odd positions.
        var oddKey = ((key and 0xFFFF) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in charArray.indices) {
          if (i % 2 == 0) {
            charArray[i] = (charArray[i].code xor evenKey).toChar()
            // After each character, the key is rotated right by 3 within 8 bits and XORed with the
            // decoded character, so each result depends on earlier characters of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[i].code) and 0xFF
          }
          else {
            charArray[i] = (charArray[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[i].code) and 0xFF
          }
        }
        // Interned and cached, so later calls with the same index skip decoding.
        decodedStrings[index] = String(charArray).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
