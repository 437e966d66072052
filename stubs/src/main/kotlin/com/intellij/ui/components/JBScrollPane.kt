// Stand-in for the host's scroll pane (com.intellij.ui.components): written from the plug-in's calls alone.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

class JBScrollPane(view: Component) : JScrollPane(view)
