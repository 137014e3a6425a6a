// Stand-in for the host IDE's HTML builder: escaped texts, line breaks and wrapping elements.
package com.intellij.openapi.util.text

open class HtmlChunk internal constructor(private val html: String) {
  class Element internal constructor(private val tag: String, content: String) : HtmlChunk("<$tag>$content</$tag>") {
    /**
     * Here children replaces the element's content, while the IDE's Element adds the new content
     * after its existing children.
     */
    fun children(content: String): Element = Element(tag, content)
  }

  override fun toString(): String = html

  companion object {
    @JvmStatic
    fun text(text: String): HtmlChunk = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))

    @JvmStatic
    fun html(): Element = Element("html", "")
  }
}

class HtmlBuilder {
  private val content = StringBuilder()

  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { content.append(chunk) }

  fun br(): HtmlBuilder = append(HtmlChunk("<br/>"))

  fun wrapWith(element: HtmlChunk.Element): HtmlChunk.Element = element.children(content.toString())

  override fun toString(): String = content.toString()
}
