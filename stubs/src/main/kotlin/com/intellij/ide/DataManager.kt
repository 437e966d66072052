// Stand-in for the host's data manager (com.intellij.ide): written from the plug-in's calls alone.
// The focus is on the frame of the project whose status bar opened last (see StandInStatusBar).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.standin.HostActions
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

class DataManager private constructor() {
    internal var focusedProject: Project? = null

    val dataContextFromFocusAsync: Promise<DataContext>
        get() = resolvedPromise(HostActions.dataContext(focusedProject?.takeUnless { it.isDisposed }))

    companion object {
        private val instance = DataManager()

        @JvmStatic
        fun getInstance(): DataManager = instance
    }
}
