// Stand-in for the host's icon manager (com.intellij.ui): written from the plug-in's calls alone.
package com.intellij.ui

import com.intellij.openapi.util.StandInIcon
import java.awt.Color
import javax.swing.Icon

class IconManager private constructor() {
    /** The icon with a coloured badge in its corner. */
    fun withIconBadge(icon: Icon, color: Color): Icon = StandInIcon("badge($icon)")

    companion object {
        private val instance = IconManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
