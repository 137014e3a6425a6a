package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

/** Client property that marks a component's validation state: [VALIDATION_PROPERTY_ERROR_VALUE], [VALIDATION_PROPERTY_WARNING_VALUE] or none. */
const val NAMED_PROPERTY_VALIDATION_ON = "JComponent.outline"
const val VALIDATION_PROPERTY_ERROR_VALUE = "error"
const val VALIDATION_PROPERTY_WARNING_VALUE = "warning"

/** Client property that asks a combo box to be shown with the alternative (empty) border. */
const val NAMED_PROPERTY_ALTERNATIVE_COMBOBOX_BORDER_CLIENT_PROPERTY = "ComboBox.alternativeBorder"

/** Turns a Swing component of type [T] into the control model the client shows. */
interface RdConverter<T> {
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}

/** Where a converted model is shown. */
enum class BeConversionContext { LUX, POPUP }

/**
 * How a converted model follows its component: [modelChangeTrack] lets the client's changes reach the component
 * (between [beforeModelChange] and [afterModelChange], on the component [modelChangeComponentProvider] gives if any),
 * [componentChangeTrack] lets the component's changes reach the model.
 */
data class TrackOptions(
  val session: ClientAppSession,
  val logChanges: Boolean = true,
  val conversionContext: BeConversionContext? = null,
  val modelChangeTrack: Boolean = true,
  val componentChangeTrack: Boolean = true,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Component?)? = null,
)
