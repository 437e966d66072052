// Stand-in for the host's UI switch (com.intellij.ui): written from the plug-in's calls alone. The stand-in has the new UI.
package com.intellij.ui

object ExperimentalUI {
    @JvmStatic
    fun isNewUI(): Boolean = true
}
