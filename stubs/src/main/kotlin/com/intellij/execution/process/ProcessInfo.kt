// Stand-in for the host's process descriptions (com.intellij.execution.process): written from the plug-in's calls alone.
package com.intellij.execution.process

class ProcessInfo(val pid: Int, val commandLine: String, val executableName: String, val args: String) {
    val executableDisplayName: String get() = executableName
}
