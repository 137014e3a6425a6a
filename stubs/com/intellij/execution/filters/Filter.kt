// Stand-in for the host IDE's console filters: filters, their results and hyperlinks, the composite filter, and the URL filter the host registers.
package com.intellij.execution.filters

import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.application

fun interface HyperlinkInfo {
  fun navigate(project: Project)

  fun includeInOccurenceNavigation(): Boolean = true
}

/** Finds items in one line of console text; offsets are in the whole text, whose first [entireLength] characters end with the line. */
fun interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  open class ResultItem(
    val highlightStartOffset: Int,
    val highlightEndOffset: Int,
    val hyperlinkInfo: HyperlinkInfo?,
    val highlightAttributes: TextAttributes? = null,
    val followedHyperlinkAttributes: TextAttributes? = null,
  )

  class Result(val resultItems: List<ResultItem>)
}

/** A filter that also runs over the whole document in the background. */
interface FilterMixin {
  fun shouldRunHeavy(): Boolean

  fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: (Filter.Result) -> Unit)
}

class CompositeFilter(@Suppress("UNUSED_PARAMETER") project: Project, private val filters: List<Filter>) : Filter, FilterMixin {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? =
    filters.flatMap { it.applyFilter(line, entireLength)?.resultItems.orEmpty() }.takeIf { it.isNotEmpty() }?.let { Filter.Result(it) }

  override fun shouldRunHeavy(): Boolean = filters.any { it is FilterMixin && it.shouldRunHeavy() }

  override fun applyHeavyFilter(copiedFragment: Document, startOffset: Int, startLineNumber: Int, consumer: (Filter.Result) -> Unit) {
    filters.filterIsInstance<FilterMixin>().filter { it.shouldRunHeavy() }
      .forEach { it.applyHeavyFilter(copiedFragment, startOffset, startLineNumber, consumer) }
  }
}

interface ConsoleFilterProvider {
  fun getDefaultFilters(project: Project): Array<Filter>

  companion object {
    /** The host registers its URL filter here, as its descriptor does. */
    val FILTER_PROVIDERS = ExtensionPointName<ConsoleFilterProvider>("com.intellij.consoleFilterProvider").also {
      it.registerExtension(UrlFilter.UrlFilterProvider(), application)
    }
  }
}

/** Makes each URL of a line a hyperlink that opens it in the browser. */
class UrlFilter : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val lineStart = entireLength - line.length
    val items = URL.findAll(line).map { Filter.ResultItem(lineStart + it.range.first, lineStart + it.range.last + 1, OpenUrlHyperlinkInfo(it.value)) }.toList()
    return if (items.isEmpty()) null else Filter.Result(items)
  }

  class UrlFilterProvider : ConsoleFilterProvider {
    override fun getDefaultFilters(project: Project): Array<Filter> = arrayOf(UrlFilter())
  }

  private companion object {
    val URL = Regex("\\b(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]")
  }
}

class OpenUrlHyperlinkInfo(private val url: String) : HyperlinkInfo {
  override fun navigate(project: Project) = BrowserLauncher.browse(url)
}
