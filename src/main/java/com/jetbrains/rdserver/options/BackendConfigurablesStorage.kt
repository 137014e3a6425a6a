package com.jetbrains.rdserver.options

import com.intellij.CommonBundle
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo

/** The settings pages of the IDE and of [project] that a client's settings dialog shows, each under the id of its class. */
class BackendConfigurablesStorage(project: Project?) {
  val configurables: Array<Configurable> = (Configurable.APPLICATION_CONFIGURABLE.extensionList +
                                            project?.let { Configurable.PROJECT_CONFIGURABLE.getExtensions(it) }.orEmpty()).toTypedArray()

  val displayName: String = CommonBundle.settingsTitle()

  private val configurablesById = configurables.associateBy { it.javaClass.name }

  val configurablesInfos: List<ConfigurableInfo> = configurablesById.map { (id, configurable) -> ConfigurableInfo(id, configurable.displayName) }

  val groupInfos: List<ConfigurableGroupInfo> = listOf(ConfigurableGroupInfo(displayName, configurablesById.keys.toList()))

  fun getConfigurable(id: String): Configurable? = configurablesById[id]
}

/** The page as the provider of a top component, if it is one. */
fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider
