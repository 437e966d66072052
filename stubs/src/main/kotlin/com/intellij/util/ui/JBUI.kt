// Stand-in for the host's UI scaling and theme (com.intellij.util.ui): written from the plug-in's calls alone.
// There is no HiDPI here: scale leaves sizes as they are.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
    @JvmStatic
    fun scale(size: Int): Int = size

    @JvmStatic
    fun scale(size: Float): Float = size

    object CurrentTheme {
        object IconBadge {
            @JvmField
            val SUCCESS: Color = Color(0x5FB865)
        }
    }
}
