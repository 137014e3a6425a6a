/*
 * Tests the backend service that runs console filters over text a client sends through
 * filterProviderModel: applyFilter answers the hyperlinks and highlighters found, and navigate
 * follows one of them. The constructor connects a controller, creates the service and waits on the
 * EDT, so the model is bound before any call. The shared text holds two URLs on two lines. One
 * test also registers a stack-trace filter, to show that FilterKind chooses which filters run and
 * which of their results become models.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.Filter
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.jetbrains.rd.ide.model.FilterContext
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigateContext
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.toModel
import com.jetbrains.rdserver.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Font

class BackendConsoleFilterHostTest {
  private val host = TestHost()
  private val session = host.connect(ClientType.CONTROLLER)
  private val model = session.protocolModel.filterProviderModel

  init {
    // service<> creates the service on its first request; the instance itself is not kept.
    session.service<BackendConsoleFilterHost>()
    onEdt {} // the service binds its model on the EDT
  }

  @AfterEach
  fun close() = host.close()

  /**
   * Blocks on get until the backend answers, so every call below is synchronous.
   */
  private fun apply(text: String, kind: FilterKind): List<FilterHighlighterModelBase> =
    model.applyFilter.start(Lifetime.eternal, FilterContext(text, kind)).get()

  /**
   * Offsets count over the whole text. The first URL spans 4 to 25. The first line is 33
   * characters with its newline, so "then" spans 33 to 37 and the second URL spans 38 to 62.
   */
  private val text = "see https://example.com/a for it\nthen http://example.org/b?q=1\n"

  @Test
  fun `two URLs in two lines give two hyperlinks with their offsets and fresh ids`() {
    val links = apply(text, FilterKind.Console).map { it as FilterHyperlinkModel }
    // Because the offsets index the whole text, substring yields each URL exactly.
    assertEquals(listOf("https://example.com/a", "http://example.org/b?q=1"), links.map { text.substring(it.startOffset, it.endOffset) })
    assertEquals(listOf(CodeInsightColors.HYPERLINK_ATTRIBUTES.toModel()), links.map { it.attributesKey }.distinct())
    // The two links get different ids.
    assertEquals(2, links.map { it.id }.distinct().size)
  }

  @Test
  fun `following the second hyperlink opens its URL`() {
    val second = apply(text, FilterKind.All)[1] as FilterHyperlinkModel
    // Cleared so that only a URL opened by this navigate is seen.
    BrowserLauncher.openedUrls.clear()
    model.navigate.fire(FilterNavigateContext(text, FilterKind.All, second))
    // navigate is fired without an answer, so the test polls up to five seconds for the browser
    // call.
    val deadline = System.currentTimeMillis() + 5000
    while (BrowserLauncher.openedUrls.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertEquals(listOf("http://example.org/b?q=1"), BrowserLauncher.openedUrls)
  }

  @Test
  fun `the kind picks console or stack trace filters and attributes without a key in the scheme give nothing`() {
    val known = EditorColorsManager.getInstance().globalScheme.getAttributes(CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES)
    val unknown = TextAttributes(Color(1, 2, 3), null, Font.BOLD)
    // Matches only a line starting with "then". entireLength minus the line length gives the
    // line's start in the whole text: 63 minus 30 gives 33. That yields an item at 33 to 37 with
    // attributes from the scheme, and one at 38 to 42 with attributes that no scheme key has.
    val stackFilter = Filter { line, entireLength ->
      val start = entireLength - line.length
      Filter.Result(listOf(Filter.ResultItem(start, start + 4, null, known), Filter.ResultItem(start + 5, start + 9, null, unknown)))
        .takeIf { line.startsWith("then") }
    }
    val disposable = Disposer.newDisposable()
    // Tied to disposable, so the finally block removes the filter even if an assertion fails.
    AnalyzeStacktraceUtil.EP_NAME.registerExtension(stackFilter, disposable)
    try {
      // The Console kind skips the stack-trace filter, leaving only the two URL links.
      assertEquals(listOf(FilterHyperlinkModel::class, FilterHyperlinkModel::class), apply(text, FilterKind.Console).map { it::class })
      val highlighters = apply(text, FilterKind.StackTrace).map { it as FilterHighlighterModel }
      // Only the item whose attributes have a key in the global scheme becomes a highlighter; the
      // 38 to 42 item with made-up attributes is dropped.
      assertEquals(listOf("then"), highlighters.map { text.substring(it.startOffset, it.endOffset) })
      assertEquals(CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES.toModel(), highlighters.single().attributesKey)
      // All runs both kinds of filter: two links plus one highlighter.
      assertEquals(3, apply(text, FilterKind.All).size)
      // Text with no URL and no line starting with "then" gives an empty list.
      assertEquals(emptyList<FilterHighlighterModelBase>(), apply("no links here\nnor here\n", FilterKind.All))
    }
    finally {
      Disposer.dispose(disposable)
    }
  }
}
