package com.jetbrains.dotTrace.ai.junie

import com.intellij.openapi.diagnostic.Logger

/** Tells that the task did not run because the project did not open (not a project folder, or it took too long). */
internal fun showProjectMessage() {
    Logger.getInstance(JunieEntryPoint::class.java).warn("The project could not be opened, so the task did not run.")
}
