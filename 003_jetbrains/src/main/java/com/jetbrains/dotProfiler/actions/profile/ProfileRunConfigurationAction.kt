/*
 * Sets the text, description and enabled state of the run-with-profiling action for each state
 * that its base class reports: no project, no run configuration, a running session, no usable
 * profiling configuration, or an active one.
 */
package com.jetbrains.dotProfiler.actions.profile

import com.intellij.openapi.actionSystem.Presentation

/**
 * The registered run-with-profiling action of this part. Without a usable profiling configuration it stays enabled,
 * and performing it opens the configurations editor.
 */
class ProfileRunConfigurationAction : RunProfilingActionBase("Profile Run Configuration") {
    /**
     * Only this state hides the action; the other states change its enabled flag or its texts.
     */
    override fun noProject(presentation: Presentation) {
        presentation.isEnabledAndVisible = false
    }

    override fun noRunConfiguration(presentation: Presentation) {
        presentation.isEnabled = false
        presentation.description = "Select a run configuration to profile"
    }

    /**
     * The profiling session blocks the action whichever configurations are involved, so the two
     * names go unused here.
     */
    override fun profilingIsRunning(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String) {
        presentation.isEnabled = false
        presentation.description = "Profiling is running"
    }

    override fun noProfilingConfiguration(presentation: Presentation) {
        presentation.text = "Choose a Profiling Configuration..."
    }

    /**
     * The action is only renamed here, and the description names both configurations, for example
     * "'Timeline' cannot profile 'WebApi'".
     */
    override fun notAvailableProfilingConfiguration(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String) {
        presentation.text = "Choose a Profiling Configuration..."
        presentation.description = "'$profilingConfigurationName' cannot profile '$runConfigurationName'"
    }

    override fun active(presentation: Presentation, runConfigurationName: String, profilingConfigurationName: String) {
        // The active state names both the run configuration and the profiling configuration in the
        // action text.
        presentation.text = "Profile '$runConfigurationName' with '$profilingConfigurationName'"
    }
}
