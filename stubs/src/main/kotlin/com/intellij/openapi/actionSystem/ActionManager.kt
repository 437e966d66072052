// Stand-in for the host's action manager (com.intellij.openapi.actionSystem): written from the plug-in's calls alone.
package com.intellij.openapi.actionSystem

import com.intellij.standin.Host

abstract class ActionManager {
    /** The action that a loaded descriptor (or the host) registers under the id. */
    abstract fun getAction(id: String): AnAction?

    fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = StandInActionToolbar(place, group, horizontal)

    companion object {
        private val instance = object : ActionManager() {
            override fun getAction(id: String): AnAction? = Host.actions[id]
        }

        @JvmStatic
        fun getInstance(): ActionManager = instance
    }
}
