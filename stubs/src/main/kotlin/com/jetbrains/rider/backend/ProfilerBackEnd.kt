// Stand-in for the profiling back end: written from the plug-in's calls alone. It answers what the plug-in sends
// over the model: it keeps the profiling configurations of project.xml and those it is sent, marks each available
// for the OS and runtime it is told, lists this machine's running processes, and records and prints profile and
// attach requests instead of performing them.
package com.jetbrains.rider.backend

import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.standin.children
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.Os
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.ProfilingAction
import com.jetbrains.rider.model.RdProfilingCore
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.model.dotTraceHost
import org.w3c.dom.Element

class ProfilerBackEnd(project: ProjectImpl, file: Element) {
    /** A profiling configuration as the back end keeps it: empty sets mean every OS or runtime,
    // and none is available for a runtime that cannot be profiled. */
    class Stored(val id: String, val name: String, val action: ProfilingAction, val runtimes: Set<Runtime>, val oses: Set<Os>, val icon: String) {
        fun view(target: OsAndRuntime) = ConfigurationView(ConfigurationId(id), name, IconModel(icon), target.runtime != Runtime.NotSupported &&
            (runtimes.isEmpty() || target.runtime in runtimes) && (oses.isEmpty() || target.os in oses))
    }

    val requests = ArrayList<String>()
    val configurations = ArrayList<Stored>()
    private val templates = ArrayList<Stored>()
    private val model = project.solution.dotTraceHost
    private val lifetime = project.lifetime

    init {
        // The memory profiler's configurations belong to the profilers' host (ProfilingConfigurationsBackEnd) alone.
        for (element in (file.children("profilingConfiguration") + file.children("template")).filter { it.getAttribute("executor") != "Memory" }) {
            val stored = Stored(element.getAttribute("id"), element.getAttribute("name"),
                ProfilingAction.valueOf(element.getAttribute("action").ifEmpty { "Profile" }),
                element.getAttribute("runtimes").split(',').filter(String::isNotBlank).map { Runtime.valueOf(it.trim()) }.toSet(),
                element.getAttribute("os").split(',').filter(String::isNotBlank).map { Os.valueOf(it.trim()) }.toSet(),
                element.getAttribute("icon"))
            if (element.tagName == "template") templates.add(stored) else configurations.add(stored)
        }
        model.allTemplates.set(templates.map { it.view(model.osAndRuntime.value) })
        model.activeProfileConfiguration.set(ConfigurationId(configurations.firstOrNull { it.action == ProfilingAction.Profile }?.id.orEmpty()))
        model.activeAttachConfiguration.set(ConfigurationId(configurations.firstOrNull { it.action == ProfilingAction.Attach }?.id.orEmpty()))
        model.osAndRuntime.advise(lifetime) {
            record("OS and runtime: ${it.os} ${it.runtime}")
            publish()
        }
        model.activeProfileConfiguration.change.advise(lifetime) { record("active profile configuration: ${it.id}") }
        model.activeAttachConfiguration.change.advise(lifetime) { record("active attach configuration: ${it.id}") }
        model.profileRequest.advise(lifetime) {
            val start = if (it.exePath.isEmpty()) "the running program" else "${it.exePath} ${it.arguments}".trimEnd() + " in ${it.workingDirectory}"
            record("profile '${it.configurationName}': $start on ${it.runtime} with configuration ${model.activeProfileConfiguration.value.id}")
        }
        model.attachRequest.advise(lifetime) { record("attach to ${it.request.pid} (${it.request.processName}) with configuration ${it.configurationId.id}") }
        model.closeSnapshotByPathRequest.advise(lifetime) {
            record("close snapshot $it")
            if (model.openedSnapshotPath.value == it) model.openedSnapshotPath.set(null)
        }
        model.updateProcessesListRequest.set { processes() }
        model.aiToolCall.set {
            record("AI tool call ${it.tool} ${it.arguments}")
            throw com.jetbrains.rd.framework.RdFault("the back-end stand-in reads no snapshots")
        }
        model.editConfigurationsDialog.advise(lifetime) { dialog ->
            if (dialog == null) return@advise
            dialog.configurations.addAll(views(dialog.profilingAction))
            dialog.selectedId.set(if (dialog.profilingAction == ProfilingAction.Profile) model.activeProfileConfiguration.value else model.activeAttachConfiguration.value)
            dialog.save.advise(lifetime) { save(dialog.profilingAction, dialog.configurations) }
        }
        model.isAttachPossible.set(file.getAttribute("attachPossible") != "false")
        model.canStartProfiling.set(true)
    }

    private fun record(request: String) {
        requests.add(request)
        Host.print("[back end] $request")
    }

    private fun views(action: ProfilingAction) = configurations.filter { it.action == action }.map { it.view(model.osAndRuntime.value) }

    private fun publish() {
        model.allProfileConfigurations.set(views(ProfilingAction.Profile))
        model.allAttachConfigurations.set(views(ProfilingAction.Attach))
    }

    /** Keeps the configurations of that kind that the editor sends, in its order, under the names it gives. */
    private fun save(action: ProfilingAction, sent: List<ConfigurationView>) {
        val kept = sent.mapNotNull { view -> configurations.firstOrNull { it.id == view.id.id }?.let { Stored(it.id, view.name, action, it.runtimes, it.oses, it.icon) } }
        configurations.removeAll { it.action == action }
        configurations.addAll(kept)
        record("saved ${kept.size} ${action.name.lowercase()} configurations")
        publish()
    }

    /** This machine's running processes that report their command. */
    private fun processes(): List<RdProfilingCore> = ProcessHandle.allProcesses().toList().mapNotNull(::describe)

    companion object {
        private val dotNetHosts = setOf("dotnet", "mono")

        /**
         * A process runs .NET when it was started by a .NET host or with an assembly, or has the .NET runtime
         * loaded (read from /proc where there is one); any other process is native.
         */
        fun describe(process: ProcessHandle): RdProfilingCore? {
            val info = process.info()
            val command = info.command().orElse(null) ?: return null
            val commandLine = info.commandLine().orElse(command)
            val arguments = info.arguments().orElse(emptyArray())
            val managed = commandLine.substringBefore(' ').substringAfterLast('/') in dotNetHosts ||
                arguments.any { it.endsWith(".dll") } ||
                runCatching { java.io.File("/proc/${process.pid()}/maps").readText() }.getOrDefault("")
                    .let { "libcoreclr" in it || "libmonosgen" in it }
            return RdProfilingCore(process.pid().toInt(), command.substringAfterLast('/'), info.user().orElse(""), commandLine, !managed)
        }
    }
}
