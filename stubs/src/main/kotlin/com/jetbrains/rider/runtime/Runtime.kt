// Stand-in for the host's .NET runtime detection (com.jetbrains.rider.runtime): written from the plug-in's calls alone.
// Mono runs a program that asks for it, and a .NET Framework target (net4x) off Windows; anything else runs on .NET.
package com.jetbrains.rider.runtime

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.rider.runtime.mono.MonoRuntimeType

class DotNetExecutable(
    val exePath: String,
    val programParameterString: String,
    val workingDirectory: String,
    val useMonoRuntime: Boolean,
    val projectTfm: String?
)

open class DotNetRuntimeType(val name: String) {
    override fun toString() = name
}

object DotNetCoreRuntimeType : DotNetRuntimeType(".NET")

class RuntimeDetectionResult(val type: DotNetRuntimeType)

/** The project's component that knows the runtimes installed. */
class RiderDotNetActiveRuntimeHost

class DotNetRuntime {
    companion object {
        @JvmStatic
        fun detectRuntimeForExe(host: RiderDotNetActiveRuntimeHost, exePath: String, useMonoRuntime: Boolean) =
            RuntimeDetectionResult(if (useMonoRuntime) MonoRuntimeType else DotNetCoreRuntimeType)

        @JvmStatic
        fun detectRuntimeForProject(projectKind: Any, host: RiderDotNetActiveRuntimeHost, useMonoRuntime: Boolean, exePath: String, projectTfm: Any?): RuntimeDetectionResult? {
            val framework = projectTfm?.toString()?.matches(Regex("net4\\d+")) == true
            return RuntimeDetectionResult(if (useMonoRuntime || (framework && !SystemInfo.isWindows)) MonoRuntimeType else DotNetCoreRuntimeType)
        }
    }
}
