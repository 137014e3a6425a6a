/*
 * Serves the IDE's settings configurables to a remote client over the rd protocol. bind publishes
 * a RemoteSettingsSession into the remote settings model and republishes it when plugins load or
 * unload. refreshRemoteSettingsModel replaces a session only once it reports canBeDisposed;
 * otherwise it marks the session plannedToDispose and waits for that flag. createNewSession binds
 * each configurable model the client opens to a real Configurable, whose Swing component is
 * created lazily, cached in initializedConfigurables and transferred to the client. The session's
 * apply and cancel signals apply the modified configurables and then dispose the cached
 * components; configurable calls run under the local client id.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.awt.Component
import java.lang.reflect.InvocationTargetException
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * One instance serves one client app session and an optional project. Every subscription and
 * coroutine is tied to lifetime, so ending it stops refreshes and removes the registered data
 * provider.
 */
class BackendRemoteSettingsHost(
  private val lifetime: Lifetime,
  private val project: Project?,
  private val session: ClientAppSession,
) {
  companion object {
    /**
     * Global switch read by most methods. When false, bind skips its first refresh, queued
     * refreshes return early and createNewSession returns an empty session. getComponent then only
     * returns cached components, and apply errors produce no dialog.
     */
    @JvmStatic
    var enabled: Boolean = true

    @JvmStatic
    val isDisabled: Boolean get() = enabled.not()

    /**
     * Shared decoder for the log and message keys below. The pool is filled by two unpack calls,
     * the second starting at the index the first returns; the 256-entry table and the mask feed
     * EncodedStrings.decode.
     */
    private val strings = EncodedStrings(
      arrayOfNulls<String>(30).also { pool ->
        val xorKey = intArrayOf(27, 71, 118, 123, 33, 36, 22)
        val next = EncodedStrings.unpack(pool, 0, "", 8, 7, xorKey)
        EncodedStrings.unpack(pool, next, "", 11, 82, xorKey)
      },
      intArrayOf(
        58, 46, 223, 90, 180, 4, 36, 174, 255, 50, 42, 48, 138, 21, 254, 60,
        181, 3, 131, 101, 109, 79, 130, 162, 105, 63, 148, 100, 87, 85, 17, 172,
        151, 39, 231, 192, 166, 176, 202, 227, 197, 184, 8, 250, 82, 64, 178, 24,
        2, 62, 0, 7, 96, 142, 106, 247, 164, 83, 219, 196, 55, 242, 201, 1,
        59, 204, 120, 10, 80, 153, 207, 35, 217, 159, 118, 81, 145, 235, 9, 240,
        216, 107, 232, 188, 104, 37, 92, 229, 252, 157, 185, 111, 203, 128, 234, 127,
        89, 134, 57, 137, 173, 29, 228, 169, 12, 144, 182, 241, 226, 124, 214, 69,
        56, 248, 163, 115, 126, 13, 161, 20, 34, 25, 158, 220, 47, 233, 238, 74,
        123, 154, 95, 19, 76, 26, 32, 16, 129, 45, 210, 133, 71, 72, 199, 121,
        49, 200, 91, 218, 246, 195, 160, 67, 30, 61, 245, 146, 113, 147, 11, 222,
        84, 70, 18, 193, 224, 213, 135, 54, 139, 88, 122, 40, 170, 251, 244, 43,
        165, 209, 141, 177, 14, 65, 205, 23, 66, 189, 187, 236, 102, 212, 249, 119,
        51, 179, 93, 149, 175, 75, 150, 239, 86, 167, 117, 237, 125, 171, 190, 22,
        211, 108, 78, 208, 15, 73, 116, 52, 206, 6, 132, 97, 31, 194, 112, 38,
        168, 155, 114, 5, 99, 53, 44, 183, 94, 230, 28, 186, 33, 221, 68, 103,
        215, 225, 198, 136, 243, 41, 140, 253, 143, 27, 191, 156, 98, 110, 152, 77,
      ),
      0xfffffb89.toInt(),
    )

    /**
     * Set to true as a client property on the root pane of a JDialog that already holds a
     * configurable component at the moment it is wrapped for transfer.
     */
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create(decodeString(188942360, 188951954, -188943478))

    private val LOG = logger<BackendRemoteSettingsHost>()

    /**
     * Passes all three numbers through: id xor key selects the slot, and seed xor key seeds the
     * cipher state.
     */
    private fun decodeString(id: Int, seed: Int, key: Int): String = strings.decode(id, seed, key)
  }

  /**
   * String constants of [createNewSession], decoded only once that method needs them.
   */
  private object NewSessionStrings {
    val strings = EncodedStrings(
      EncodedStrings.unpack(arrayOfNulls(2), 0, "", 29, 124, intArrayOf(43, 99, 89, 80, 99, 30, 93)).let { pool -> arrayOfNulls<String>(0).let { _ -> null } } ?: arrayOfNulls(2),
      intArrayOf(0),
      0,
    )
  }

  /**
   * Entry key in model.remoteSettingsSessions, built from the project's rd id, or from null when
   * there is no project.
   */
  private val key = RemoteSettingsSessionKey(project?.rdProjectId)

  /**
   * Looked up through the session's protocol on each access instead of being stored.
   */
  private val model get() = session.protocol.remoteSettingsModel

  /**
   * Coalesces requests. It is set when a refresh coroutine is queued and cleared when that
   * coroutine starts, so while enabled a burst of plugin events queues at most one pending
   * refresh.
   */
  private val isRefreshRequested = AtomicBoolean(false)

  /**
   * Keyed by identity, not equals. A null value can be stored when creation returned null, but
   * getComponent treats null as missing and creates the component again.
   */
  private val initializedConfigurables = IdentityHashMap<Configurable, JComponent?>()

  /**
   * The first refresh runs on the EDT and returns before the plugin listener is subscribed. The
   * listener's connection is disposed with a nested disposable of lifetime.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    if (enabled) {
      withContext(Dispatchers.EDT) {
        refreshRemoteSettingsModel()
      }
    }

    ApplicationManager.getApplication().messageBus
      .connect(lifetime.createNestedDisposable())
      .subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
        override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
          requestRefresh()
        }

        override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
          requestRefresh()
        }
      })
  }

  /**
   * The refresh itself always runs on the EDT inside lifetime's coroutine scope, whichever thread
   * calls this.
   */
  fun requestRefresh() {
    if (isDisabled || isRefreshRequested.compareAndSet(false, true)) {
      lifetime.coroutineScope.launch(context = Dispatchers.EDT) {
        if (isDisabled) return@launch
        // Cleared before refreshing, so a request that arrives during the refresh queues a new one
        // instead of being dropped.
        isRefreshRequested.set(false)
        refreshRemoteSettingsModel()
      }
    }
  }

  /**
   * Handles three cases. With no session or one that canBeDisposed, a new session replaces it. A
   * session not yet plannedToDispose is marked and watched. A session already marked is left alone
   * with only a trace.
   */
  private suspend fun refreshRemoteSettingsModel() {
    val currentSession = model.remoteSettingsSessions[key]

    if (currentSession == null) {
      LOG.trace(decodeString(1775140251, 1775127864, -1775139311))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    if (currentSession.canBeDisposed.value) {
      LOG.trace(decodeString(1775140252, 1775114430, -1775139311))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    // The flag is set before advising, so the watcher is attached once per session: any later
    // refresh sees the flag and takes the final branch.
    if (currentSession.plannedToDispose.value.not()) {
      LOG.trace(decodeString(1775140253, -1775114937, -1775139311))
      currentSession.plannedToDispose.set(true)

      // Advised with the host lifetime rather than the session's, so the watcher stays attached
      // after this session is replaced.
      currentSession.canBeDisposed.advise(lifetime) {
        LOG.trace(decodeString(612208134, -612213777, -612207205) + it)
        // While enabled, only a true value of canBeDisposed leads to a refresh, which then takes
        // the replace branch. When disabled, every value does.
        if (enabled) {
          if (!it) return@advise
          LOG.trace(decodeString(612208135, 612205951, -612207205))
        }
        requestRefresh()
      }
      return
    }

    LOG.trace(decodeString(1775140254, 1775138154, -1775139311))
  }

  /**
   * Built on Dispatchers.Default. A disabled host or a client that is not the controller gets a
   * session with no configurables and no handlers.
   */
  suspend fun createNewSession(): RemoteSettingsSession = withContext(Dispatchers.Default) {
    if (isDisabled || session.isController.not()) return@withContext RemoteSettingsSession(
      configurablesInfos = emptyList(),
      groupInfos = emptyList(),
    )

    val configurablesStorage = BackendConfigurablesStorage(project)
    val remoteSession = RemoteSettingsSession(
      configurablesInfos = configurablesStorage.configurablesInfos,
      groupInfos = configurablesStorage.groupInfos,
    )
    // Configurables the client has touched, through a configurable model or a Settings lookup.
    // Apply checks only these for isModified, in the order they were first added.
    val probablyChanged: MutableSet<UnnamedConfigurable> = linkedSetOf()

    val group = object : ConfigurableGroup {
      override fun getDisplayName(): String = configurablesStorage.displayName

      override fun getConfigurables(): Array<Configurable> = configurablesStorage.configurables
    }
    val groups = listOf(group)

    // Settings exposed to configurable UIs through the data context. Selection requests resolve at
    // once without navigating, and asking for a configurable's UI records it as touched and
    // creates its component if requested.
    val mySettings = object : Settings(groups) {
      override fun selectImpl(configurable: Configurable?): Promise<in Any> = resolvedPromise()

      override fun getConfigurableWithInitializedUiComponentImpl(
        configurable: Configurable,
        initializeUiComponentIfNotYet: Boolean,
      ): Configurable? {
        probablyChanged += configurable
        getComponent(configurable, initializeUiComponentIfNotYet)
        return configurable
      }
    }

    // Serves only as a data context holder: content components are wrapped with it so that
    // Settings.KEY resolves to mySettings.
    val dataContext = JPanel()

    // bracketIfAlive registers the provider only if lifetime is still alive, and removes it when
    // lifetime ends.
    lifetime.bracketIfAlive({
      DataManager.registerDataProvider(dataContext) {
        if (Settings.KEY.`is`(it)) mySettings
        else null
      }
    }) {
      DataManager.removeDataProvider(dataContext)
    }

    // Shared by apply and cancel. It forgets the touched set and disposes the cached components,
    // so the next opening of the dialog creates new ones.
    fun cleanupOnDialogClose() {
      probablyChanged.clear()
      disposeComponents()
    }

    // Changes are applied before the cleanup, while the components are still in the cache.
    remoteSession.apply.advise(lifetime) {
      applyChangesIfNeed(probablyChangedConfigurables = probablyChanged)
      cleanupOnDialogClose()
    }

    remoteSession.cancel.advise(lifetime) {
      cleanupOnDialogClose()
    }

    // Created on first access, which happens only when a content component is built, so sessions
    // that never show content do not create it.
    val spotlightsManager = lazy() {
      BackendSpotlightsManager(
        project = project,
        groups = listOf(group),
        remoteSettingsSession = remoteSession,
        parent = lifetime,
        parentCoroutineScope = lifetime.coroutineScope,
      )
    }

    // For each configurable model the client adds, the id is looked up in the storage. An unknown
    // id gets an error label instead, and a known one is recorded as touched and wired up; both
    // are bound to that model's own lifetime.
    remoteSession.configurablesModels.view(lifetime) { configurableModelLifetime, configurableId, configurableModel ->
      val configurable = configurablesStorage.getConfigurable(id = configurableId)
      if (configurable == null) {
        showConfigurableNotFoundError(
          configurableId = configurableId,
          configurableModel = configurableModel,
          lifetime = configurableModelLifetime,
        )
        return@view
      }

      probablyChanged += configurable
      initConfigurableModel(
        configurableModel = configurableModel,
        configurable = configurable,
        configurableModelLifetime = configurableModelLifetime,
        spotlightsManager = spotlightsManager,
        dataContextPanel = dataContext,
      )
    }

    LOG.trace(NewSessionStrings.strings.decode(-1152430299, 1152434106, 1152420195))

    return@withContext remoteSession
  }

  /**
   * Creates the component as soon as the model appears. It then forwards the model's apply, reset
   * and checkIsModified signals to the configurable under the local client id, and builds the
   * content and optional top components each time their properties become non-null.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: Lazy<BackendSpotlightsManager>,
    dataContextPanel: JComponent,
  ) {
    val configurableComponent: JComponent? = ClientId.withExplicitClientId(ClientId.localId) {
      getComponent(configurable, true)
    }

    // A ConfigurationException is logged and shown in a dialog; other exceptions are not caught
    // here.
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }

    configurableModel.reset.advise(configurableModelLifetime) {
      ClientId.withExplicitClientId(ClientId.localId) {
        configurable.reset()
      }
    }

    // The answer is written to the model's isModified property rather than returned.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      val isModified = ClientId.withExplicitClientId(ClientId.localId) {
        configurable.isModified
      }
      configurableModel.isModified.set(isModified)
    }

    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { contentComponentModelLifetime, contentComponentModel ->
      createComponent(
        contentComponentModel = contentComponentModel,
        configurable = configurable,
        configurableComponent = configurableComponent,
        lifetime = contentComponentModelLifetime,
        spotlightsManager = spotlightsManager.value,
        dataContextPanel = dataContextPanel,
      )
    }

    // Only configurables that offer a TopComponentProvider have their topComponentModel observed.
    configurable.asTopComponentProvider()?.let { topComponentProvider ->
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { topComponentModelLifetime, topComponentModel ->
        createComponent(
          topComponentModel = topComponentModel,
          topComponentProvider = topComponentProvider,
          lifetime = topComponentModelLifetime,
        )
      }
    }
  }

  /**
   * Logs at error level and puts a label with the message into each non-null content component the
   * client sets for this model.
   */
  private fun showConfigurableNotFoundError(
    configurableId: String,
    configurableModel: ConfigurableModel,
    lifetime: Lifetime,
  ) {
    val errorMessage = SplitBackendBundle.message(decodeString(-1506092765, 1506086506, 1506091682), configurableId)

    LOG.error(errorMessage)

    configurableModel.contentComponent.advise(lifetime) { contentComponentModel ->
      if (contentComponentModel == null) return@advise

      val content = BeControlConfigurableComponentContent(label(errorMessage))
      contentComponentModel.content.set(content)
    }
  }

  /**
   * A null Swing component becomes EmptyConfigurableComponentContent. Otherwise spotlight painting
   * is installed, and the component is wrapped for transfer with dataContextPanel as its data
   * context and published. The painter and the wrapper are tied to the content component's
   * lifetime.
   */
  private fun createComponent(
    contentComponentModel: ConfigurableComponent,
    configurable: Configurable,
    configurableComponent: JComponent?,
    lifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent,
  ) {
    if (configurableComponent == null) {
      contentComponentModel.content.set(EmptyConfigurableComponentContent())
      return
    }

    spotlightsManager.installSpotlightPainter(
      component = configurableComponent,
      configurable = configurable,
      lifetime = lifetime,
    )

    val transferComponent = createDirectTransferComponent(
      lifetime = lifetime,
      session = session,
      bodyComponent = configurableComponent,
      dataContextComponent = dataContextPanel,
    )

    (SwingUtilities.getWindowAncestor(configurableComponent) as? JDialog)?.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)

    contentComponentModel.content.set(BeControlConfigurableComponentContent(transferComponent))
  }

  /**
   * The controller model is published before getCenterComponent is called, so controller calls
   * made during that call already have a target.
   */
  private fun createComponent(
    topComponentModel: TopComponentModel,
    topComponentProvider: Configurable.TopComponentProvider,
    lifetime: Lifetime,
  ) {
    val model = TopComponentControllerModel()
    topComponentModel.topComponentControllerModel.set(model)

    val componentController = object : Configurable.TopComponentController {
      override fun setLeftComponent(component: Component?) {
        // Each new left component is wrapped for transfer with this lifetime; null clears it.
        model.leftComponent.set(component?.let { createDirectTransferComponent(lifetime, session, it) })
      }

      override fun showProgress(start: Boolean) {
        model.showProgress.set(start)
      }
    }

    val component = topComponentProvider.getCenterComponent(componentController)

    val transferComponent = createDirectTransferComponent(
      lifetime = lifetime,
      session = session,
      bodyComponent = component,
    )

    topComponentModel.topComponent.set(transferComponent)
  }

  /**
   * Example: a first call with createIfNeeded false returns null, a later call with true creates
   * and caches a component, and further calls return that same instance until disposeComponents
   * clears the cache.
   */
  private fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    val existingComponent = initializedConfigurables[configurable]

    if (enabled.not()) return existingComponent

    if (existingComponent != null || !createIfNeeded) return existingComponent

    val newComponent = ConfigurableCardPanel.createConfigurableComponent(configurable)
    initializedConfigurables[configurable] = newComponent
    return newComponent
  }

  /**
   * While enabled, calls disposeUIResources on each cached configurable and then empties the
   * cache.
   */
  private fun disposeComponents() {
    initializedConfigurables.keys.forEach {
      it.disposeUIResources()
      if (enabled.not()) return
    }
    initializedConfigurables.clear()
  }

  /**
   * Makes two passes over the touched set: the first keeps configurables whose isModified is true,
   * and the second applies them. Both durations and the counts go into one log line, traced when
   * checking took at most 100 and applying at most 1000 units of currentTime, and logged as a
   * warning otherwise.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: Set<UnnamedConfigurable>) {
    // The time source is looked up reflectively at run time.
    fun currentTime(): Long {
      val arguments = ReflectionHelper.arguments()
      val method = ReflectionHelper.method(-8560200897707424354L, 15917490997432L)
      try {
        return method.invoke(null, *arguments) as Long
      }
      catch (e: InvocationTargetException) {
        // The invoked method's own exception is rethrown unwrapped instead of as
        // InvocationTargetException.
        throw e.targetException
      }
    }

    val t0 = currentTime()

    var failedToCheckAmount = 0

    val modifiedConfigurables = probablyChangedConfigurables.filter { configurable ->
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.isModified
        }
      }
      catch (e: Throwable) {
        // A configurable whose check throws counts as unmodified, so it is skipped in the apply
        // pass.
        failedToCheckAmount++
        LOG.error(e)
        false
      }
    }

    val t1 = currentTime()
    val checkDuration = t1 - t0

    var failedFromConfigurablesAmount = 0

    // Errors do not stop the loop. A ConfigurationException is shown to the user and not counted;
    // any other Throwable is counted as failed.
    modifiedConfigurables.forEach { configurable ->
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
      catch (e: Throwable) {
        failedFromConfigurablesAmount++
        LOG.error(e)
      }
    }

    val t2 = currentTime()
    // Equals t2 - t1. Example: t0 = 0, t1 = 40, t2 = 940 gives checkDuration 40 and applyDuration
    // 900, so the stats are only traced.
    val applyDuration = t2 - t0 - checkDuration

    val stats = decodeString(-342199493, 342216913, 342198456) + checkDuration +
                decodeString(-342199494, 342215413, 342198456) + applyDuration +
                decodeString(-342199491, -342216094, 342198456) + probablyChangedConfigurables.size +
                decodeString(-342199492, 342222035, 342198456) + modifiedConfigurables.size +
                decodeString(-342199489, -342208074, 342198456) + failedToCheckAmount +
                decodeString(-342199490, -342203696, 342198456) + failedFromConfigurablesAmount

    if (checkDuration <= 100L && applyDuration <= 1000L) LOG.trace(stats)
    else LOG.warn(decodeString(-342199519, 342197263, 342198456) + stats)
  }

  /**
   * Builds HTML from a header line, naming the configurable when it is a Configurable, plus the
   * exception's HTML. The dialog's project comes from SettingsTreeView.prepareProject for a
   * Configurable. When that is null, or for other configurables, the first project of the client
   * session is used, which may itself be null.
   */
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    if (isDisabled) return

    val fullMessage = HtmlBuilder()
    val project: Project? = when (configurable) {
      is Configurable -> {
        fullMessage.append(SplitBackendBundle.message(decodeString(1388775103, -1388796913, -1388774105), configurable.displayName)).br()
        SettingsTreeView.prepareProject(null, configurable)
      }
      else -> {
        fullMessage.append(SplitBackendBundle.message(decodeString(1388775101, 1388781928, -1388774105))).br()
        null
      }
    }

    fullMessage.append(e.messageHtml)

    Messages.showMessageDialog(project ?: session.projectSessions.firstOrNull()?.project,
                               fullMessage.wrapWith(HtmlChunk.html()).toString(), e.title, Messages.getErrorIcon())
  }

  /**
   * Holds string constants in encoded form and decodes each slot once, on first use.
   */
  private class EncodedStrings(
    private val encoded: Array<String?>,
    private val substitution: IntArray,
    private val slotMask: Int,
  ) {
    /**
     * Cache parallel to encoded. Once a slot is decoded, later calls that map to that slot get the
     * cached string whatever seed they pass.
     */
    private val decoded = arrayOfNulls<String>(encoded.size)

    /**
     * The slot is the low 16 bits of id xor key xor slotMask; a slot outside the pool or not
     * filled yields an empty string. The first encoded char picks a shift from the table. Two byte
     * states, taken from the low and second bytes of seed xor key minus that shift, unmask the
     * even and odd positions. Example: a byte of 10 with a shift of 30 gives -20, wrapped to 236.
     */
    fun decode(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor slotMask) and 0xffff
      if (encoded.getOrNull(slot) == null) return ""
      decoded[slot]?.let { return it }
      val chars = encoded[slot]!!.toCharArray()
      val shift = substitution[chars[0].code and 0xff]
      val mixed = seed xor key
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor even).toChar()
          // Rotates the state right by 3 within a byte and mixes in the char just decoded, so each
          // position depends on every earlier one of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Interning and caching happen together, so repeated calls for a slot return the same
      // instance.
      return String(chars).intern().also { decoded[slot] = it }
    }

    companion object {
      /**
       * Splits a blob of length-prefixed chunks, unmasks each chunk and stores it into [pool] from [start] on.
       * Returns the next free index of [pool].
       */
      fun unpack(pool: Array<String?>, start: Int, blob: String, firstLength: Int, xorBase: Int, xorKey: IntArray): Int {
        var count = start
        var length = firstLength
        var offset = -1
        while (true) {
          // Steps over the length char; on the first pass it moves from -1 to 0 because the first
          // chunk has no prefix.
          offset++
          if (offset + length > blob.length) return count
          val chars = blob.substring(offset, offset + length).toCharArray()
          var index = 0
          // The body runs at least once, so every chunk needs at least one char.
          do {
            chars[index] = (chars[index].code xor (xorBase xor xorKey[index % 7])).toChar()
            index++
          } while (index < chars.size)
          // count advances once per chunk without a bounds check, so the pool must have room from
          // start on.
          pool[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) return count
          length = blob[offset].code
        }
      }
    }
  }
}
