// Stand-in for the host's help (com.intellij.openapi.help): written from the plug-in's calls alone.
// There is no help browser here: a help request is printed with its topic.
package com.intellij.openapi.help

import com.intellij.standin.Host

class HelpManager private constructor() {
    fun invokeHelp(id: String?) = Host.print("[help] ${id ?: "(no topic)"}")

    companion object {
        private val instance = HelpManager()

        @JvmStatic
        fun getInstance(): HelpManager = instance
    }
}
