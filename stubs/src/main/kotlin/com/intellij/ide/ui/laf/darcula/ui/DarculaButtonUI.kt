// Stand-in for the host's button look (com.intellij.ide.ui.laf.darcula.ui): written from the plug-in's calls alone.
package com.intellij.ide.ui.laf.darcula.ui

import com.intellij.openapi.util.Key

object DarculaButtonUI {
    /** The client property that makes a button the default one of its panel. */
    @JvmField
    val DEFAULT_STYLE_KEY: Key<Boolean> = Key.create("JButton.defaultStyle")
}
