// Stand-in for the host's rich text (com.jetbrains.rdclient.util.idea.ui): written from the plug-in's calls alone.
package com.jetbrains.rdclient.util.idea.ui

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.RichTextModel
import java.awt.Color
import java.awt.Font

/** A text in pieces with their attributes, to be shown on [background]. */
class RichText(val parts: List<Pair<String, SimpleTextAttributes>>, val background: Color)

/** The model's pieces as text attributes, to be shown on [background]. */
fun RichTextModel.toRichText(background: Color): RichText = RichText(parts.map { part ->
    part.text to SimpleTextAttributes(if (part.bold) Font.BOLD else Font.PLAIN, part.foreground)
}, background)
