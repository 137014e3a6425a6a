// Stand-in for the protocol's remote settings model: the settings sessions a client's dialog shows, the models of the pages it opens, and the time source the settings host looks up.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.lang.reflect.Method

/** Names a settings session: that of a project, or of the IDE when none. */
data class RemoteSettingsSessionKey(val projectId: RdProjectId?)

data class ConfigurableInfo(val id: String, val displayName: String)

data class ConfigurableGroupInfo(val displayName: String, val configurableIds: List<String>)

class RemoteSettingsSession(val configurablesInfos: List<ConfigurableInfo>, val groupInfos: List<ConfigurableGroupInfo>) {
  /** Set by the client when its dialog no longer uses the session. */
  val canBeDisposed = Property(false)

  /** Set by the backend when it has a newer session for the client to take once this one can be disposed. */
  val plannedToDispose = Property(false)

  /** Fired by the client's dialog on OK or Apply, and on Cancel. */
  val apply = Signal<Unit>()
  val cancel = Signal<Unit>()

  /** The text the client's dialog searches for. */
  val searchFilter = Property("")

  /** The pages the client opens, by configurable id. */
  val configurablesModels = ViewableMap<String, ConfigurableModel>()
}

class ConfigurableModel {
  val apply = Signal<Unit>()
  val reset = Signal<Unit>()
  val checkIsModified = Signal<Unit>()
  val isModified = Property(false)

  /** Set by the client when it shows the page's content, and the page's top component. */
  val contentComponent = Property<ConfigurableComponent?>(null)
  val topComponentModel = Property<TopComponentModel?>(null)
}

class ConfigurableComponent {
  val content = Property<ConfigurableComponentContent?>(null)
}

sealed class ConfigurableComponentContent

class EmptyConfigurableComponentContent : ConfigurableComponentContent()

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()

class TopComponentModel {
  val topComponent = Property<BeControl?>(null)
  val topComponentControllerModel = Property<TopComponentControllerModel?>(null)
}

class TopComponentControllerModel {
  val leftComponent = Property<BeControl?>(null)
  val showProgress = Property(false)
}

class RemoteSettingsModel {
  val remoteSettingsSessions = ViewableMap<RemoteSettingsSessionKey, RemoteSettingsSession>()
}

val IProtocol.remoteSettingsModel: RemoteSettingsModel get() = getOrCreateExtension("remoteSettingsModel") { RemoteSettingsModel() }

/** The time source, found by reflection: the millisecond clock. */
@Suppress("UNUSED_PARAMETER")
object ReflectionHelper {
  fun arguments(): Array<Any?> = emptyArray()

  fun method(id: Long, key: Long): Method = System::class.java.getMethod("currentTimeMillis")
}
