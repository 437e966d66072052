// Stand-in for the host's check box (com.intellij.ui.components): written from the plug-in's calls alone.
package com.intellij.ui.components

import javax.swing.JCheckBox

open class JBCheckBox(text: String?, selected: Boolean) : JCheckBox(text, selected) {
    constructor(text: String?) : this(text, false)
}
