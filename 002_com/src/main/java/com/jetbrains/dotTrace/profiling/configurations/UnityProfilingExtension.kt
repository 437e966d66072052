/*
 * Recognizes Unity attach run configurations by their type and class name. For those only, it
 * reports the Unity runtime and the project's dotTrace host, and every other configuration gets
 * null from both lookups. A single shared instance is exposed through Instance.
 */
package com.jetbrains.dotTrace.profiling.configurations

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.jetbrains.rider.model.DotTraceHost
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotTraceHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.run.configurations.remote.DotNetRemoteConfiguration

class UnityProfilingExtension {

    fun getRuntime(runConfiguration: RunConfiguration): Runtime? {
        if (isUnityRunConfiguration(runConfiguration))
            return Runtime.Unity
        return null
    }

    // Unity attach configurations are recognized by their class name
    private fun isUnityRunConfiguration(runConfiguration: RunProfile): Boolean {
        // A matching class name alone is not enough, because the configuration must also be a
        // DotNetRemoteConfiguration.
        if (runConfiguration is DotNetRemoteConfiguration)
            if (runConfiguration::class.java.name.contains("UnityAttach")) return true
        return false
    }

    fun getDotTraceHost(runConfiguration: RunProfile): DotTraceHost? {
        if (!isUnityRunConfiguration(runConfiguration))
            return null
        // The cast cannot fail here, since the check above passes only for
        // DotNetRemoteConfiguration instances.
        val project = (runConfiguration as DotNetRemoteConfiguration).project
        return project.solution.dotTraceHost
    }

    companion object {
        val Instance = UnityProfilingExtension()
    }
}
