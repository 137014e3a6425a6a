package com.jetbrains.rdserver

import com.jetbrains.ide.model.popups.RdRichAttributedText

/** The text for the client's rich text: one part in the default attributes. */
fun String.toRichAttributedText(): RdRichAttributedText = RdRichAttributedText(listOf(this))
