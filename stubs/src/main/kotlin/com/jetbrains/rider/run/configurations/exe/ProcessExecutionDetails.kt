// Stand-in for the host's execution details (com.jetbrains.rider.run.configurations.exe): written from the plug-in's calls alone.
package com.jetbrains.rider.run.configurations.exe

/** How a run configuration's process is to be started; the stand-in knows only the default way. */
class ProcessExecutionDetails private constructor() {
    companion object {
        @JvmField
        val default = ProcessExecutionDetails()

        @JvmField
        val Default = default
    }
}
