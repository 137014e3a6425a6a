/*
 * Server-side tool window for one client project session, backed by a BeToolWindow model that
 * supplies its anchor, stripe title, visibility state and capability flags. Show, hide, activate
 * and remove are forwarded to the project's BackendServerToolWindowManager under the session's
 * client id. Icon, availability, gear actions and tab actions are kept as local state. Content is
 * built lazily: reading contentManager triggers createContentIfNeeded, while init() must be called
 * separately to run the factory's availability check, init and manage coroutine. Most logic is
 * gated by BackendToolWindowHost state-check flags, and many setters do nothing.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId.Companion.withClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.cancelOnDispose
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import kotlinx.coroutines.launch
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Server implementation of [ToolWindowEx].
 */
class BackendToolWindow(private val _id: String,
                        val session: ClientProjectSession,
                        private val _model: BeToolWindow,
                        val toolWindowFactory: ToolWindowFactory?,
                        private val lifetime: Lifetime) : ToolWindowEx {
  /**
   * Parent disposable: the content manager is registered under it in the init block, and the
   * manage coroutine launched by init() is cancelled when it is disposed.
   */
  private val _disposable = Disposer.newDisposable()

  /**
   * Property initializers and the init block run in textual order, so these two lines must stay
   * above the init block, which reads component from the content manager and adds it to the
   * decorator.
   */
  private val _contentManager = BackendContentManager(this)
  private val _decorator = BackendToolwindowHeaderDecorator(this)

  /**
   * Starts true and is changed only by setAvailable while state checks are enabled.
   */
  private var _available: Boolean = true

  init {
    Disposer.register(_disposable, _contentManager)
    _decorator.add(component)
  }

  /**
   * Swing icon plus a cached model converted from it; setIcon clears the cache and the iconModel
   * getter rebuilds it on demand.
   */
  private var _icon = null as Icon?
  private var _iconModel = null as IconModel?

  private var _initialized = false

  /**
   * Set by the first createContentIfNeeded call made while state checks are not skipped;
   * getContentManagerIfCreated relies on it.
   */
  private var _contentCreated = false

  private var additionalGearActions: ActionGroup? = null

  internal var titleActions: List<AnAction>? = null

  /**
   * Holds the actions passed to setTabActions; each call replaces the whole set.
   */
  internal val westActionGroup: DefaultActionGroup = DefaultActionGroup()

  override fun getDisposable(): Disposable = _disposable

  override fun getProject(): Project {
    return session.project
  }

  override fun isDisposed(): Boolean = Disposer.isDisposed(_disposable)

  override fun getId(): String {
    return _id
  }

  override fun getComponent(): JComponent = this._contentManager.component

  /**
   * Not a plain getter: on first use it may run the factory's createToolWindowContent.
   */
  override fun getContentManager(): ContentManager {
    this.createContentIfNeeded()

    return _contentManager
  }

  /**
   * Returns null until content has been created, unless state checks are skipped, in which case
   * the manager is returned regardless.
   */
  override fun getContentManagerIfCreated(): ContentManager? {
    if (!(BackendToolWindowHost.stateChecksSkipped() || _contentCreated)) {
      return null
    }

    return _contentManager
  }

  override fun getDecorator(): InternalDecorator {
    return _decorator
  }

  override fun getDecoration(): ToolWindowEx.ToolWindowDecoration {
    return ToolWindowEx.ToolWindowDecoration(_icon, additionalGearActions)
  }


  /**
   * Reads contentManager, so this can trigger content creation. The cast throws ClassCastException
   * if the component does not implement ComponentWithEmptyText.
   */
  override fun getEmptyText(): StatusText? {
    return (contentManager.component as ComponentWithEmptyText).emptyText
  }

  override fun getAnchor(): ToolWindowAnchor {
    return _model.position.toIdeaAnchor()
  }

  override fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?) {
    // Not supported
  }

  override fun canCloseContents(): Boolean {
    return _model.canCloseContents
  }

  override fun isSplitMode(): Boolean {
    return _model.sideTool
  }

  override fun setSplitMode(split: Boolean, runnable: Runnable?) {
    // Not supported
  }

  override fun getReady(requestor: Any): ActionCallback {
    return ActionCallback.DONE
  }

  /**
   * A state with no value counts as Hidden, so the window is visible only when the model holds
   * some other state.
   */
  override fun isVisible(): Boolean = _model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden

  override fun isActive(): Boolean {
    // With checks disabled, visibility alone decides activity; otherwise the manager is also
    // asked, under the session's client id.
    if (!BackendToolWindowHost.stateChecksEnabled()) {
      return this.isVisible
    }

    return this.isVisible && withClientId(session.clientId) {
      return@withClientId toolWindowManager.isActiveToolWindow(id)
    }
  }

  /**
   * Throws ClassCastException if the project's ToolWindowManager is not the backend
   * implementation.
   */
  internal val toolWindowManager: BackendServerToolWindowManager
    get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager


  /**
   * The forced flag is ignored.
   */
  override fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
    withClientId(session.clientId) {
      toolWindowManager.activateToolWindow(id, runnable, autoFocusContents)
    }
  }

  /**
   * The runnable is queued with invokeLater after the manager call returns; it is not tied to the
   * window actually appearing.
   */
  override fun show(runnable: Runnable?) {
    withClientId(session.clientId) {
      toolWindowManager.showToolWindow(id)
    }

    callLater(runnable)
  }

  override fun hide(runnable: Runnable?) {
    withClientId(session.clientId) {
      toolWindowManager.hideToolWindow(id, false)
    }

    callLater(runnable)
  }

  override fun remove() {
    withClientId(session.clientId) {
      toolWindowManager.unregisterToolWindow(id)
    }
  }

  override fun isAutoHide(): Boolean {
    return false
  }

  override fun setAutoHide(value: Boolean) {
    // Not supported
  }

  override fun getType(): ToolWindowType {
    return ToolWindowType.DOCKED
  }

  override fun setType(type: ToolWindowType, runnable: Runnable?) {
    // Not supported
  }

  override fun getInternalType(): ToolWindowType {
    return ToolWindowType.DOCKED
  }

  override fun getIcon(): Icon? = _icon

  /**
   * With checks disabled, only the cached model is cleared and _icon keeps its old value. Passing
   * an icon equal to the current one keeps the existing cached model.
   */
  override fun setIcon(icon: Icon) {
    if (!BackendToolWindowHost.stateChecksEnabled()) {
      _iconModel = null
      return
    }

    if (icon == _icon) {
      return
    }

    _icon = icon
    _iconModel = null
  }

  /**
   * Converts _icon once and caches the result. With checks disabled it returns only the cache,
   * which setIcon has cleared to null in that mode.
   */
  val iconModel: IconModel?
    get() {
      if (!BackendToolWindowHost.stateChecksEnabled()) {
        return _iconModel
      }

      if (_iconModel == null && _icon != null) {
        _iconModel = _icon?.toModel()
      }

      return _iconModel
    }

  /**
   * Uses the selected content's display name, so reading the title can also trigger content
   * creation through contentManager.
   */
  override fun getTitle(): String? {
    if (!BackendToolWindowHost.stateChecksEnabled()) {
      return null
    }

    val selectedContent = contentManager.selectedContent

    if (selectedContent == null) {
      return null
    }

    return selectedContent.displayName
  }

  override fun setTitle(title: String?) {
    // Not supported
  }

  /**
   * Read from the model on each call; the provider below also defers to this getter, so it
   * reflects later model changes.
   */
  override fun getStripeTitle(): String = _model.title.text.value

  override fun getStripeTitleProvider(): Supplier<String> {
    return Supplier { stripeTitle }
  }

  override fun setStripeTitle(title: String) {
    // Not supported
  }

  override fun setStripeTitleProvider(title: Supplier<String>) {
    // Not supported
  }


  override fun isAvailable(): Boolean {
    return _available
  }

  override fun setAvailable(value: Boolean) {
    setAvailable(value, null)
  }

  /**
   * Only a change to false has a visible effect: it hides the window. Changing to true does not
   * show it. The runnable is scheduled even when nothing changed or checks are disabled.
   */
  override fun setAvailable(value: Boolean, runnable: Runnable?) {
    if (BackendToolWindowHost.stateChecksEnabled()
        && _available != value) {
      _available = value

      if (!value) {
        toolWindowManager.hideToolWindow(id, false)
      }
    }

    callLater(runnable)
  }

  override fun setContentUiType(type: ToolWindowContentUiType, runnable: Runnable?) {
    // Not supported - always is tabbed
  }

  override fun setDefaultContentUiType(type: ToolWindowContentUiType) {
    // Not supported - always is tabbed
  }

  override fun getContentUiType(): ToolWindowContentUiType {
    return ToolWindowContentUiType.TABBED
  }

  override fun installWatcher(contentManager: ContentManager) {
    ContentManagerWatcher.watchContentManager(this, contentManager)
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    this._contentManager.addContentManagerListener(listener)
  }

  override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {
    // Not supported
  }

  override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {
    // Not supported
  }

  /**
   * Defaults to true when checks are skipped or the manager has no host window for this id.
   */
  override fun isShowStripeButton(): Boolean {
    if (BackendToolWindowHost.stateChecksSkipped()) {
      return true
    }

    return this.toolWindowManager.getHostToolWindow(id)?.isShowStripeButton ?: true
  }

  override fun setShowStripeButton(value: Boolean) {
    // Not supported
  }

  override fun showContentPopup(inputEvent: InputEvent) {
    // Not supported
  }


  override fun setTitleActions(actions: MutableList<out AnAction>) {
    titleActions = actions
  }

  override fun stretchWidth(value: Int) {
    // Not supported
  }

  override fun stretchHeight(value: Int) {
    // Not supported
  }

  override fun setAdditionalGearActions(additionalGearActions: ActionGroup?) {
    this.additionalGearActions = additionalGearActions
  }

  override fun setTabActions(vararg actions: AnAction) {
    westActionGroup.removeAll()
    westActionGroup.addAll(*actions)
  }

  override fun setTabDoubleClickActions(actions: MutableList<AnAction>) {
    // Not supported
  }


  /**
   * Runs at most once while checks are enabled. With checks disabled it returns without setting
   * _initialized, so a later call made after checks are enabled still runs in full.
   */
  internal fun init() {
    val checksEnabled = BackendToolWindowHost.stateChecksEnabled()
    if (checksEnabled) {
      if (!_initialized) {
        _initialized = true
      }
      else {
        return
      }
    }

    if (!checksEnabled) {
      return
    }

    toolWindowFactory?.also { factory ->
      withClientId(session.clientId) {
        // Availability is set before factory.init so the factory sees the result of its own
        // shouldBeAvailable.
        setAvailable(factory.shouldBeAvailable(project))
        factory.init(this)

        // The coroutine runs on the lifetime's scope with the client id as context. It rechecks
        // the flag because checks may have been disabled before it starts, and cancelOnDispose
        // stops it when this window is disposed.
        lifetime.coroutineScope.launch(session.clientId.asContextElement()) {
          if (BackendToolWindowHost.stateChecksEnabled()) {
            factory.manage(this@BackendToolWindow, toolWindowManager)
          }
        }.cancelOnDispose(disposable)
      }
    } ?: return
  }

  /**
   * Mirrors init() but keyed on skipped checks. When checks are skipped, nothing is created and
   * _contentCreated stays false, so the factory content is built on the first call made without
   * skipping.
   */
  internal fun createContentIfNeeded() {
    val checksSkipped = BackendToolWindowHost.stateChecksSkipped()
    if (!checksSkipped) {
      if (!_contentCreated) {
        _contentCreated = true
      }
      else {
        return
      }
    }

    if (checksSkipped) {
      return
    }

    toolWindowFactory?.also { factory ->
      withClientId(session.clientId) {
        factory.createToolWindowContent(project, this)
      }
    } ?: return
  }

  /**
   * A null runnable is ignored; otherwise it runs later on the UI thread via the application's
   * invokeLater.
   */
  private fun callLater(runnable: Runnable?) {
    if (runnable != null) {
      ApplicationManager.getApplication().invokeLater(runnable)
    }
  }
}
