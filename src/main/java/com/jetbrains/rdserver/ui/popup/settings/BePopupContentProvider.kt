package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

/** The content of a popup shown on a client: a Swing component converted to the client's control model. */
open class BePopupContentProvider(private val content: JComponent) {
  var finalRunnable: Runnable? = null

  protected open val conversionContext: BeConversionContext get() = BeConversionContext.POPUP

  /** Lets the content set the popup up before it is shown. */
  open fun modifySettings(settings: BePopupSettings) {}

  fun getInitialContent(): JComponent = content

  open fun createContent(settings: BePopupSettings, popup: AbstractPopup, lifetime: Lifetime): BeControl =
    content.toBeModel(TrackOptions(settings.session, conversionContext = conversionContext), lifetime)
}

/** Content that the client shows through Lux, as it is drawn. */
class BeLuxPopupContentProvider(content: JComponent) : BePopupContentProvider(content) {
  override val conversionContext: BeConversionContext get() = BeConversionContext.LUX
}

/**
 * A chooser over the items of a list, table or tree: the client's double click on it chooses the selected items,
 * which go to the chosen callbacks, and closes the popup ok. The builder's other choices are kept here.
 */
class BeListPopupContentProvider<T> private constructor(
  content: JComponent,
  private val selectedItems: () -> List<Any?>,
) : BePopupContentProvider(content) {
  constructor(list: JList<T>) : this(list, { list.selectedValuesList })
  constructor(table: JTable) : this(table, { table.selectedRows.map { table.model.getValueAt(table.convertRowIndexToModel(it), 0) } })
  constructor(tree: JTree) : this(tree, { tree.selectionPaths.orEmpty().map { it.lastPathComponent } })

  private var itemChosenCallback: Consumer<in T>? = null
  private var itemsChosenCallback: Consumer<in MutableSet<out T>>? = null
  private var itemChosenRunnable: Runnable? = null
  private var itemSelectedCallback: Consumer<in T>? = null
  private var namerForFiltering: Function<in T, String>? = null
  private var font: Font? = null
  private var filterAlwaysVisible = false
  private var autoSelectIfEmpty = true
  private var shouldScrollToPreselectedValue = true
  private var closeOnEnter = true
  private var autoselectOnMove = true

  override fun createContent(settings: BePopupSettings, popup: AbstractPopup, lifetime: Lifetime): BeControl =
    super.createContent(settings, popup, lifetime).withDoubleClick(lifetime) {
      @Suppress("UNCHECKED_CAST")
      val chosen = selectedItems() as List<T>
      if (chosen.isEmpty()) return@withDoubleClick
      itemChosenCallback?.let { callback -> chosen.forEach { callback.consume(it) } }
      itemsChosenCallback?.consume(chosen.toMutableSet())
      itemChosenRunnable?.run()
      popup.closeOk(null)
    }

  fun setItemChosenCallBack(callback: Consumer<in T>) { itemChosenCallback = callback }
  fun setItemsChosenCallBack(callback: Consumer<in MutableSet<out T>>) { itemsChosenCallback = callback }
  fun setItemChosenRunnable(runnable: Runnable) { itemChosenRunnable = runnable }
  fun setItemSelectedCallback(callback: Consumer<in T>?) { itemSelectedCallback = callback }
  fun setNamerForFiltering(namer: Function<in T, String>?) { namerForFiltering = namer }
  fun setFont(font: Font?) { this.font = font }
  fun setFilterAlwaysVisible(state: Boolean) { filterAlwaysVisible = state }
  fun setAutoSelectIfEmpty(autoSelect: Boolean) { autoSelectIfEmpty = autoSelect }
  fun setShouldScrollToPreselectedValue(shouldScroll: Boolean) { shouldScrollToPreselectedValue = shouldScroll }
  fun setCloseOnEnter(closeOnEnter: Boolean) { this.closeOnEnter = closeOnEnter }
  fun setAutoselectOnMove(autoselect: Boolean) { autoselectOnMove = autoselect }
}
