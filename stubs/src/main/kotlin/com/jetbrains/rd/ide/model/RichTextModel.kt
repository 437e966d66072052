// Stand-in for the back end's side of the wire (com.jetbrains.rd.ide.model): written from the plug-in's calls alone.
package com.jetbrains.rd.ide.model

import java.awt.Color

/** A text that the back end sends in pieces, each bold or not and in its own colour (null: the default). */
class RichTextModel(val parts: List<RichTextPart>)

class RichTextPart(val text: String, val bold: Boolean = false, val foreground: Color? = null)
