package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import java.awt.Component
import java.beans.PropertyChangeListener
import javax.swing.JComponent

object ComponentPropertiesTrackerUtil {
  /**
   * Keeps the component under [control]'s id for the session; carries its `enabled` over to [control],
   * and its changes too when the options track them.
   */
  fun Component.trackComponentDefaultProperties(trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    ConverterStorage.getInstance(trackOptions.session).storeComponent(this, control, lifetime)
    control.enabled.set(isEnabled)
    if (trackOptions.componentChangeTrack) {
      trackProperty("enabled", lifetime) { control.enabled.set(isEnabled) }
    }
  }

  /** Hands the client property [name] to [handler] now and, when the options track changes, on each change. */
  fun JComponent.trackComponentNamedProperty(name: String, trackOptions: TrackOptions, lifetime: Lifetime, handler: (Any?) -> Unit) {
    handler(getClientProperty(name))
    if (trackOptions.componentChangeTrack) {
      trackProperty(name, lifetime) { handler(getClientProperty(name)) }
    }
  }

  private fun Component.trackProperty(name: String, lifetime: Lifetime, onChange: () -> Unit) {
    val listener = PropertyChangeListener { onChange() }
    lifetime.bracketIfAlive({ addPropertyChangeListener(name, listener) }, { removePropertyChangeListener(name, listener) })
  }
}
