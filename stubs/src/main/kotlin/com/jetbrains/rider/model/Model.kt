// Stand-in for the back end's side of the wire (com.jetbrains.rider.model): written from the plug-in's calls alone.
// Plain data and reactive members; the back-end stand-in (com.jetbrains.rider.backend) advises them and answers.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

/** The solution's models, one of each kind, created on first use. */
class Solution {
    private val models = HashMap<Class<*>, Any>()

    fun <T : Any> model(modelClass: Class<T>, create: () -> T): T = modelClass.cast(models.getOrPut(modelClass, create))
}

val Solution.dotTraceHost: DotTraceHost get() = model(DotTraceHost::class.java, ::DotTraceHost)

val Solution.runnableProjectsModel: RunnableProjectsModel get() = model(RunnableProjectsModel::class.java, ::RunnableProjectsModel)

class RunnableProject(val name: String, val kind: String)

class RunnableProjectsModel {
    val projects: IProperty<List<RunnableProject>> = Property(emptyList())
}

data class ConfigurationId(val id: String)

class ConfigurationView(
    val id: ConfigurationId,
    val name: String,
    val icon: IconModel?,
    val isAvailable: Boolean,
    val executorType: ExecutorType = ExecutorType.Performance
) {
    val configurationId: ConfigurationId get() = id

    override fun toString() = "$name${if (isAvailable) "" else " (not available)"}"
}

enum class ExecutorType { Performance, Memory }

enum class Os { Windows, Linux, MacOs, Unknown }

enum class Runtime { NotSupported, Net, Mono, Unity }

enum class ProfilingAction { Profile, Attach, UnitTests }

data class OsAndRuntime(val os: Os, val runtime: Runtime) {
    companion object
}

class DotTraceAttachRequest(val pid: Int, val processName: String)

/** What to profile: the executable the run configuration starts, and its runtime. */
class DotTraceProfileRequest(
    val configurationName: String,
    val exePath: String,
    val arguments: String,
    val workingDirectory: String,
    val runtime: Runtime
)

/** An attach request together with the profiling configuration to attach with. */
class DotTraceAttachStart(val request: DotTraceAttachRequest, val configurationId: ConfigurationId)

/** A process the profiler can attach to; a native one runs no .NET runtime. */
class RdProfilingCore(val pid: Int, val processName: String, val user: String, val commandLine: String, val isNative: Boolean = false)

class EditConfigurationsDialog(val profilingAction: ProfilingAction) {
    val selectedId: IProperty<ConfigurationId> = Property(ConfigurationId(""))
    val configurations: MutableList<ConfigurationView> = ArrayList()
    val save: ISignal<Unit> = Signal()
}

class DotTraceHost {
    val canStartProfiling: IOptProperty<Boolean> = OptProperty()
    val isAttachPossible: IOptProperty<Boolean> = OptProperty()
    val allProfileConfigurations: IOptProperty<List<ConfigurationView>> = OptProperty()
    val allAttachConfigurations: IOptProperty<List<ConfigurationView>> = OptProperty()
    val allTemplates: IOptProperty<List<ConfigurationView>> = OptProperty()
    val activeProfileConfiguration: IProperty<ConfigurationId> = Property(ConfigurationId(""))
    val activeAttachConfiguration: IProperty<ConfigurationId> = Property(ConfigurationId(""))
    val osAndRuntime: IProperty<OsAndRuntime> = Property(OsAndRuntime(Os.Unknown, Runtime.NotSupported))
    val profileRequest: ISignal<DotTraceProfileRequest> = Signal()
    val attachRequest: ISignal<DotTraceAttachStart> = Signal()
    val closeSnapshotByPathRequest: ISignal<String> = Signal()
    val openedSnapshotPath: IProperty<String?> = Property(null)
    val updateProcessesListRequest = RdCall<Unit, List<RdProfilingCore>>()
    val editConfigurationsDialog: IProperty<EditConfigurationsDialog?> = Property(null)
    val snapshotsView: IOptProperty<DotTraceSnapshotsView> = OptProperty()
    val diskManagementToolbar: IProperty<com.jetbrains.ide.model.uiautomation.BeControl?> = Property(null)
    val aiToolCall = RdCall<DotTraceAiToolCall, String>()
}

/** A call of one of the profiler's tools by the AI agent, which the back end answers from its snapshots. */
class DotTraceAiToolCall(val tool: String, val arguments: Map<String, String>)
