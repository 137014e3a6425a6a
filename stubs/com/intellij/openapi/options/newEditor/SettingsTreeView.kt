// Stand-in for the host IDE's tree of settings pages: the project the pages under a node belong to.
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

class SettingsTreeView(val project: Project?) {
  companion object {
    /** The project of the tree that holds [parent]; a page under no node has none. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun prepareProject(parent: SettingsTreeView?, configurable: Configurable?): Project? = parent?.project
  }
}
