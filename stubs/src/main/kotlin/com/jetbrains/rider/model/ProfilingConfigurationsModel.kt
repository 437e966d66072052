// Stand-in for the back end's side of the wire (com.jetbrains.rider.model): written from the plug-in's calls alone.
// The profiling configurations per OS and runtime, the active ones, and the requests to profile or attach.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

/** What the back end is asked to profile. */
open class DotProfilingRequest(val configurationView: ConfigurationView)

class DotAttachRequest(val pid: Int, val processName: String, configurationView: ConfigurationView) : DotProfilingRequest(configurationView)

/** Start this program under the profiler. */
class DotRunRequest(
    val configurationName: String,
    val exePath: String,
    val arguments: String,
    val workingDirectory: String,
    val osAndRuntime: OsAndRuntime,
    configurationView: ConfigurationView
) : DotProfilingRequest(configurationView)

class DotProfilingConfigurationsHost {
    /** False while a profiling session runs. */
    val canStartProfiling: IOptProperty<Boolean> = OptProperty()

    /** The kind of the session that runs or ran last. */
    val currentExecutorType: IOptProperty<ExecutorType> = OptProperty()
    val configurations = ViewableMap<OsAndRuntime, List<ConfigurationView>>()
    val activeConfigurations = ViewableMap<OsAndRuntime, ConfigurationId>()

    /** The selected run configuration, as the front end describes it. */
    val runConfiguration: IProperty<String?> = Property(null)
    val startProfiling = RdCall<DotProfilingRequest, Unit>()

    /** The attach configurations of each profiler, and the ones for profiling unit tests. */
    val allAttachConfigurations: IOptProperty<List<ConfigurationView>> = OptProperty()
    val allMemoryAttachConfigurations: IOptProperty<List<ConfigurationView>> = OptProperty()
    val allProfileTestsConfigurations: IOptProperty<List<ConfigurationView>> = OptProperty()
    val activeProfileTestsConfiguration: IProperty<ConfigurationId?> = Property(null)

    /** One running process by its id; null when no such process runs. */
    val requestSingleProcess = RdCall<Int, RdProfilingCore?>()
}

val Solution.dotProfilingConfigurationsHost: DotProfilingConfigurationsHost
    get() = model(DotProfilingConfigurationsHost::class.java, ::DotProfilingConfigurationsHost)

@JvmName("dotProfilingConfigurationsHostOf")
fun getDotProfilingConfigurationsHost(solution: Solution) = solution.dotProfilingConfigurationsHost
