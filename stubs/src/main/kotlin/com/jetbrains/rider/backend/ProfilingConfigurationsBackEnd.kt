// Stand-in for the profiling back end's configurations per OS and runtime: written from the plug-in's calls alone.
// It lists project.xml's profiling configurations for every OS and runtime with their availability, keeps the active
// one per OS and runtime, and records profile and attach requests and the test runner's profiled test runs. A request
// starts a session (profiling cannot start again) that ends when the attached process exits, or at once for a program
// it is asked to start, since the stand-in starts no program.
package com.jetbrains.rider.backend

import com.intellij.openapi.util.SystemInfo
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.standin.children
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotAttachRequest
import com.jetbrains.rider.model.DotProfilingRequest
import com.jetbrains.rider.model.DotRunRequest
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.model.Os
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import org.w3c.dom.Element

class ProfilingConfigurationsBackEnd(project: ProjectImpl, file: Element) {
    val requests = ArrayList<String>()
    private val model = project.solution.dotProfilingConfigurationsHost

    init {
        val profiles = file.children("profilingConfiguration").filter { it.getAttribute("action").ifEmpty { "Profile" } == ProfilingAction.Profile.name }
        for (os in Os.entries) for (runtime in Runtime.entries) {
            val target = OsAndRuntime(os, runtime)
            val views = profiles.map { element ->
                val runtimes = element.getAttribute("runtimes").split(',').filter(String::isNotBlank).map { Runtime.valueOf(it.trim()) }
                val oses = element.getAttribute("os").split(',').filter(String::isNotBlank).map { Os.valueOf(it.trim()) }
                ConfigurationView(ConfigurationId(element.getAttribute("id")), element.getAttribute("name"), IconModel(element.getAttribute("icon")),
                    runtime != Runtime.NotSupported && (runtimes.isEmpty() || runtime in runtimes) && (oses.isEmpty() || os in oses),
                    ExecutorType.valueOf(element.getAttribute("executor").ifEmpty { "Performance" }))
            }
            model.configurations[target] = views
            views.firstOrNull { it.isAvailable }?.let { model.activeConfigurations[target] = it.id }
        }
        model.activeConfigurations.change.advise(project.lifetime) { record("active configuration for ${it.key.os} ${it.key.runtime}: ${it.newValueOpt?.id}") }
        model.runConfiguration.advise(project.lifetime) { if (it != null) record("run configuration: $it") }
        model.startProfiling.set(::start)
        model.requestSingleProcess.set { pid -> ProcessHandle.of(pid.toLong()).orElse(null)?.let(ProfilerBackEnd::describe) }
        val attaches = file.children("profilingConfiguration").filter { it.getAttribute("action") == ProfilingAction.Attach.name }.map { element ->
            ConfigurationView(ConfigurationId(element.getAttribute("id")), element.getAttribute("name"), IconModel(element.getAttribute("icon")), true,
                ExecutorType.valueOf(element.getAttribute("executor").ifEmpty { "Performance" }))
        }
        model.allAttachConfigurations.set(attaches.filter { it.executorType == ExecutorType.Performance })
        model.allMemoryAttachConfigurations.set(attaches.filter { it.executorType == ExecutorType.Memory })
        model.allProfileTestsConfigurations.set(model.configurations[OsAndRuntime(Os.Unknown, Runtime.Net)].orEmpty())
        model.canStartProfiling.set(true)
    }

    private fun record(request: String) {
        requests.add(request)
        Host.print("[back end] $request")
    }

    /** The host's test runner profiles a test run: with the configuration chosen for tests, else the active one for its runtime. */
    fun profileTests(name: String, assembly: String, arguments: String, workingDirectory: String, runtime: Runtime) {
        val target = OsAndRuntime(when {
            SystemInfo.isWindows -> Os.Windows
            SystemInfo.isLinux -> Os.Linux
            SystemInfo.isMac -> Os.MacOs
            else -> Os.Unknown
        }, runtime)
        val id = model.activeProfileTestsConfiguration.value ?: model.activeConfigurations[target]
        val view = model.configurations[target].orEmpty().firstOrNull { it.id == id }
            ?: return record("profile '$name': no configuration is active for ${target.os} ${target.runtime}")
        start(DotRunRequest(name, assembly, arguments, workingDirectory, target, view))
    }

    private fun start(request: DotProfilingRequest) {
        val view = request.configurationView
        when (request) {
            is DotAttachRequest -> record("attach ${view.executorType} profiler to ${request.pid} (${request.processName}) with configuration ${view.id.id}")
            is DotRunRequest -> record("profile '${request.configurationName}' (${view.executorType}): ${request.exePath} ${request.arguments}".trimEnd() +
                " on ${request.osAndRuntime.os} ${request.osAndRuntime.runtime} with configuration ${view.id.id}")
        }
        model.currentExecutorType.set(view.executorType)
        model.canStartProfiling.set(false)
        val process = (request as? DotAttachRequest)?.let { ProcessHandle.of(it.pid.toLong()).orElse(null) }
        if (process == null) Host.invokeLater(::endSession)
        else process.onExit().thenRun { Host.invokeLater(::endSession) }
    }

    private fun endSession() {
        record("session ended")
        model.canStartProfiling.set(true)
    }
}
