// Stand-in for the protocol's console filter model: the client asks for a text's filter items and follows their hyperlinks.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind { Console, StackTrace, All }

data class TextAttributesKeyModel(val externalName: String)

data class HighlighterProperties(val layer: Int)

sealed class FilterHighlighterModelBase

data class FilterHighlighterModel(
  val attributesKey: TextAttributesKeyModel,
  val id: Long,
  val properties: HighlighterProperties,
  val startOffset: Int,
  val endOffset: Int,
) : FilterHighlighterModelBase()

data class FilterHyperlinkModel(
  val includeInOccurrenceNavigation: Boolean,
  val attributesKey: TextAttributesKeyModel,
  val id: Long,
  val properties: HighlighterProperties,
  val startOffset: Int,
  val endOffset: Int,
) : FilterHighlighterModelBase()

data class FilterContext(val text: String, val filterKind: FilterKind)

data class FilterNavigateContext(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

class FilterProviderModel {
  val applyFilter = RdCall<FilterContext, List<FilterHighlighterModelBase>>()
  val navigate = Signal<FilterNavigateContext>()
}

val Solution.filterProviderModel: FilterProviderModel get() = getOrCreateExtension("filterProviderModel") { FilterProviderModel() }
