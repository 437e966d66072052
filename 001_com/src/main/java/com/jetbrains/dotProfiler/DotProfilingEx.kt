/*
 * Helpers that start dotMemory or dotTrace profiling: launching a run configuration under a
 * profiling executor, attaching to a running process, stopping an active session before a new
 * attach, and badging a tool window icon while profiling runs. Launch and attach both find the
 * executor extension by class, call profilingStarted() and stop if that gives null, then build an
 * execution environment. The canStartProfiling property on the solution's
 * dotProfilingConfigurationsHost model is shared state: the stop-then-attach flow waits for it to
 * turn true, and the icon shows its running form while it is false for the matching executor type.
 */
package com.jetbrains.dotProfiler

import com.intellij.execution.ExecutionManager
import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.content.Content
import com.intellij.util.ui.JBUI
import com.jetbrains.dotMemory.DotMemoryProfilingExecutor
import com.jetbrains.dotMemory.RiderDotMemoryToolWindowFactory
import com.jetbrains.dotMemory.run.configurations.DotMemoryAttachProfileState
import com.jetbrains.dotProfiler.configurations.LastUsedAttachConfiguration
import com.jetbrains.dotProfiler.configurations.RunConfigurationToOsAndRuntimeCacheService
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerData
import com.jetbrains.dotProfiler.configurations.run.configurations.DotProfilerRunProfileStateBase
import com.jetbrains.dotProfiler.configurations.run.configurations.setDotProfilerData
import com.jetbrains.dotTrace.DotTraceProfilingExecutor
import com.jetbrains.dotTrace.RiderDotTraceToolWindowFactory
import com.jetbrains.dotTrace.run.configurations.DotTraceAttachProfileState
import com.jetbrains.dotTrace.run.configurations.DotTraceProfilingRunProfileStateBase
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.DotAttachRequest
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.model.ExecutorType
import com.jetbrains.rider.projectView.solution
import icons.ReSharperIcons
import javax.swing.Icon

/**
 * The when is an exhaustive expression over the two executor types, so a new ExecutorType value
 * stops this from compiling until it is mapped.
 */
fun ExecutorType.getId(): String =
    when(this) {
        ExecutorType.Memory -> DotMemoryProfilingExecutor.EXECUTOR_ID
        ExecutorType.Performance -> DotTraceProfilingExecutor.EXECUTOR_ID
    }

/**
 * Throws when the data context has no project; returns silently when the executor extension is
 * missing, profilingStarted() gives null, or no environment builder can be created for this
 * configuration.
 */
fun RunnerAndConfigurationSettings.runProfiling(dataContext: DataContext, profilingType: ExecutorType, dotProfilerData: DotProfilerData) {
    val project = dataContext.project ?: error("Expecting project")

    val extensionType = when(profilingType) {
        ExecutorType.Memory -> DotMemoryProfilingExecutor::class.java
        ExecutorType.Performance -> DotTraceProfilingExecutor::class.java
    }
    val executor: DotProfilerExecutor? = Executor.EXECUTOR_EXTENSION_NAME.findExtension(extensionType)

    executor?.profilingStarted() ?: return

    val builder = ExecutionEnvironmentBuilder.createOrNull(executor, this) ?: return
    val environment = builder.activeTarget().dataContext(dataContext).build()
    // The profiler data is stored on the environment before restartRunProfile, which receives that
    // environment.
    environment.setDotProfilerData(dotProfilerData)

    ExecutionManager.getInstance(project).restartRunProfile(environment)
}

/**
 * getOrThrow throws when the cache holds no entry for this configuration, so the OS and runtime
 * info must be cached before profiler data is built.
 */
fun RunnerAndConfigurationSettings.createDotProfilerData(project: Project, configurationView: ConfigurationView): DotProfilerData {
    val runConfigurationsCache = RunConfigurationToOsAndRuntimeCacheService.getInstance(project)
    val currentOsAndRuntimeCache = runConfigurationsCache.getOrThrow(this.configuration)
    return DotProfilerData(currentOsAndRuntimeCache, configurationView)
}

fun ProcessInfo.attachProfiler(project: Project, configurationView: ConfigurationView, profilingType: ExecutorType) {
    // The chosen configuration is remembered even when the attach below ends early because no
    // executor is found.
    LastUsedAttachConfiguration.getInstance(project).selectedConfiguration = configurationView

    val executorClass = when(profilingType) {
        ExecutorType.Memory -> DotMemoryProfilingExecutor::class.java
        ExecutorType.Performance -> DotTraceProfilingExecutor::class.java
    }
    val executor: DotProfilerExecutor? = Executor.EXECUTOR_EXTENSION_NAME.findExtension(executorClass)
    executor?.profilingStarted() ?: return

    val attachRequest = DotAttachRequest(this.pid, this.executableDisplayName, configurationView)
    val attachProfilerState: DotProfilerRunProfileStateBase = when(profilingType) {
        ExecutorType.Memory -> DotMemoryAttachProfileState(attachRequest)
        ExecutorType.Performance -> DotTraceAttachProfileState(attachRequest)
    }
    // The configuration's own model icon is used when present, otherwise the generic attach icon.
    val icon = configurationView.icon?.fromModel() ?: ReSharperIcons.DotProfiler.ProfileAttach
    // The profile name joins pid and display name with no separator, so pid 1234 and "app.exe"
    // give "1234app.exe".
    val attachRunProfile = DotAttachRunProfile(project, attachProfilerState, "${pid}${executableDisplayName}", icon)
    // Runs without showing a settings dialog and with a new descriptor id.
    ProgramRunnerUtil.executeConfiguration(ExecutionEnvironmentBuilder.create(project, executor, attachRunProfile).build(), false, true)
}

fun stopCurrentSessionAndAttach(
    notificationTitle: @NlsContexts.DialogTitle String,
    notificationMessage: @NlsContexts.DialogMessage String, project: Project, lifetime: Lifetime, launchAttach: () -> Unit
) {
    // Checks whether session stopped notification already arrived
    val isSessionStopped = project.solution.dotProfilingConfigurationsHost.canStartProfiling.hasTrueValue
    // A true canStartProfiling means no session is blocking, so the attach runs at once with no
    // dialog.
    if (isSessionStopped) {
        launchAttach()
        return
    }

    // Find run content descriptor
    val dotMemoryContent = RiderDotMemoryToolWindowFactory.getMainTab(project)
    val memoryDescriptor = dotMemoryContent?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)
    val dotTraceContent = RiderDotTraceToolWindowFactory.getTabContentById(project, DotTraceProfilingRunProfileStateBase.COMMON_TAB)
    val performanceDescriptor = dotTraceContent?.getUserData(RunContentDescriptor.DESCRIPTOR_KEY)

    // With no descriptor in either tool window there is nothing to stop, and launchAttach is never
    // called.
    val runContentDescriptor = memoryDescriptor ?: performanceDescriptor ?: return
    val selectedButtonIndex = Messages.showYesNoDialog(notificationMessage, notificationTitle, Messages.getQuestionIcon())

    // Only a Yes answer stops the session; any other result leaves it running and skips the
    // attach.
    if (selectedButtonIndex != Messages.NO) {
        if (selectedButtonIndex == Messages.YES) {
            // The listener is registered before stopProcess so the change to true cannot be
            // missed; adviseOnce reacts to the first change only, so if that change is false the
            // attach never runs.
            project.solution.dotProfilingConfigurationsHost.canStartProfiling.change.adviseOnce(lifetime) {
                if(it) {
                    launchAttach()
                }
            }

            ExecutionManagerImpl.stopProcess(runContentDescriptor)
        }
    }
}

fun subscribeToStartProfilingToUpdateToolWindowIcon(lifetime: Lifetime, model: DotProfilingConfigurationsHost, executorType: ExecutorType, icon: Icon,
                                                    toolWindow: ToolWindow?) {
    // view gives each value its own lifetime, ending when canStartProfiling changes or the outer
    // lifetime ends, which is when the plain icon is restored below.
    model.canStartProfiling.view(lifetime) { profilingLifetime, canStart ->
        val currentExecutorType = model.currentExecutorType.valueOrNull
        if(!canStart && currentExecutorType == executorType) {
            // The classic UI gets a live indicator overlay; the new UI gets a success badge
            // instead.
            val runningIcon = if (!ExperimentalUI.isNewUI()) ExecutionUtil.getLiveIndicator(icon)
            else IconManager.getInstance().withIconBadge(icon, JBUI.CurrentTheme.IconBadge.SUCCESS)

            toolWindow?.setIcon(runningIcon)
            profilingLifetime.onTermination {
                toolWindow?.setIcon(icon)
            }
        }
    }
}
