/*
 * Spotlights labels and buttons in a settings page whose text holds the client's search filter.
 * Each filter change launches a walk of the page's components on the EDT that lights or unlights
 * them. Lighting saves the component's own opacity and background in a client property, and
 * unlighting puts them back and clears it. When a page's lifetime ends, one more walk with an
 * empty filter unlights the page. Once the parent lifetime is dead, every walk unlights.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel

/** Spotlights, in the pages' components, the labels and buttons whose text holds what the client's settings dialog searches for. */
@Suppress("UNUSED_PARAMETER")
class BackendSpotlightsManager(
  project: Project?,
  groups: List<ConfigurableGroup>,
  private val remoteSettingsSession: RemoteSettingsSession,
  private val parent: Lifetime,
  private val parentCoroutineScope: CoroutineScope,
) {
  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {
    remoteSettingsSession.searchFilter.advise(lifetime) { filter ->
      parentCoroutineScope.launch(Dispatchers.EDT) { spotlight(component, filter) }
    }
    // A blank filter never lights anything, so this last walk restores each component the page
    // still has lit.
    lifetime.onTermination { parentCoroutineScope.launch(Dispatchers.EDT) { spotlight(component, "") } }
  }

  /**
   * Children are walked before the component itself. A container that is neither a label nor a
   * button leaves at the next line, after its children.
   */
  private fun spotlight(component: Component, filter: String) {
    (component as? Container)?.components?.forEach { spotlight(it, filter) }
    val text = (component as? JLabel)?.text ?: (component as? AbstractButton)?.text ?: return
    // For example, the filter "font" lights a label "Editor Font" because case is ignored.
    val lit = parent.isAlive && filter.isNotBlank() && text.contains(filter, ignoreCase = true)
    // JLabel and AbstractButton both extend JComponent, so the cast holds for whatever reaches
    // this line.
    component as JComponent
    val unlit = component.getClientProperty(UNLIT) as? Pair<*, *>
    // A stored pair marks the component as lit. Saving only when none is stored keeps a second
    // match from saving the spotlight colors as the original look.
    if (lit && unlit == null) {
      component.putClientProperty(UNLIT, component.isOpaque to component.background)
      component.isOpaque = true
      component.background = SPOTLIGHT
    }
    else if (!lit && unlit != null) {
      component.isOpaque = unlit.first as Boolean
      component.background = unlit.second as Color?
      component.putClientProperty(UNLIT, null)
    }
  }

  private companion object {
    /**
     * Only this class can read or write the saved pair, since the key is a private object
     * instance.
     */
    val UNLIT = Any()
    /**
     * The background given to lit components.
     */
    val SPOTLIGHT = Color(255, 230, 128)
  }
}
