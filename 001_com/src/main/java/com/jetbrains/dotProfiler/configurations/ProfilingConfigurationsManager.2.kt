package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.dotProfiler.notSupported
import com.jetbrains.dotProfiler.setActiveProfileConfigurationForCurrentRuntime
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rider.model.ConfigurationId
import com.jetbrains.rider.model.ConfigurationView
import com.jetbrains.rider.model.OsAndRuntime
import com.jetbrains.rider.model.dotProfilingConfigurationsHost
import com.jetbrains.rider.projectView.solution
import javax.swing.SwingUtilities

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager(private val project: Project)
    : LifetimedService() {

    private val encodedStrings: Array<String>

    /**
     * Always holds a value; the handlers below write notSupported instead of null.
     */
    private val runConfigurationOsAndRuntime: IProperty<OsAndRuntime>
    private val currentRunConfiguration: Property<RunnerAndConfigurationSettings?>
    private fun onRunConfigurationsChanged(it: IViewableMap.Event<*, *>) {
        val sites = decodeSiteKeys(3035888837427112973,59626975603324);
        val key: Any?
        val selectedSettings: RunnerAndConfigurationSettings?
        try {
            key = it.key
            selectedSettings = if (sites != null) currentRunConfiguration.value else null
        } catch (e: IllegalStateException) {
            try {
                throw wrapFailure18(e, 3029532820448967239,59626975603324);
            } catch (e1: IllegalStateException) {
                throw wrapFailure19(e1, 3029532820448967239,59626975603324);
            }
        }
        val selectedConfiguration = try {
            selectedSettings?.configuration
        } catch (e: IllegalStateException) {
            throw wrapFailure19(e, 3029532820448967239,59626975603324);
        }
        // only changes of the currently selected run configuration are relevant
        try {
            // Run configuration changes are compared by key against the current selection, so
            // edits to other configurations leave the property untouched.
            if (key != selectedConfiguration) return
        } catch (e: IllegalStateException) {
            try {
                throw wrapFailure20(e, 3029532820448967239,59626975603324);
            } catch (e1: IllegalStateException) {
                try {
                    throw wrapFailure21(e1, 3029532820448967239,59626975603324);
                } catch (e2: IllegalStateException) {
                    throw wrapFailure22(e2, 3029532820448967239,59626975603324);
                }
            }
        }
        val newValue = try {
            if (sites != null) it.newValueOpt as OsAndRuntime? else null
        } catch (e: IllegalStateException) {
            try {
                throw wrapFailure21(e, 3029532820448967239,59626975603324);
            } catch (e1: IllegalStateException) {
                throw wrapFailure22(e1, 3029532820448967239,59626975603324);
            }
        }
        // A null new value falls back to notSupported, because the property is non-null and
        // notSupported stands for "no usable runtime".
        runConfigurationOsAndRuntime.set(newValue ?: OsAndRuntime.notSupported);
    }
    private fun passException(e: IllegalStateException) = e;

    private fun onRunConfigurationSelected(runConfigToOsAndRuntime: RunConfigurationToOsAndRuntimeCacheService, it: RunnerAndConfigurationSettings?) {
        val sites = decodeSiteKeys23(-5684751088873490633,43886512156998);
        val configuration = try {
            if (sites != null) it?.configuration else null
        } catch (e: IllegalStateException) {
            throw wrapFailure27(e, -5678755608896216707,43886512156998);
        }
        // Both no selection and a selection without a configuration clear the property to
        // notSupported before the cache is consulted.
        if (configuration == null) {
            runConfigurationOsAndRuntime.set(OsAndRuntime.notSupported);
            return
        }

        val osAndRuntime = try {
            if (sites == null) return
            runConfigToOsAndRuntime.get(configuration)
        } catch (e: IllegalStateException) {
            try {
                throw wrapFailure25(e, -5678755608896216707,43886512156998);
            } catch (e1: IllegalStateException) {
                throw wrapFailure26(e1, -5678755608896216707,43886512156998);
            }
        }
        // A configuration not yet in the cache is also reported as notSupported, not left at the
        // previous value.
        runConfigurationOsAndRuntime.set(osAndRuntime ?: OsAndRuntime.notSupported);
    }

    private fun findSelectedView(list: List<ConfigurationView>?, configurationId: ConfigurationId?): ConfigurationView? {
        val sites = decodeSiteKeys28(-2997482414559768502,104775651087931);

        val views = if (configurationId == null)
            null
        else try {
            // An empty list is treated like a missing one, so the fallback chain below never calls
            // first() on an empty list and a null id always yields no view.
            list?.takeUnless { it.isEmpty() }
        } catch (e: IllegalStateException) {
            throw wrapFailure30(e, -3004893275565160960,104775651087931);
        }
        // prefer the requested configuration, then the first available one, then the first one at all
        val selectedView = if (views == null)
            null
        else views.firstOrNull() { it.id == configurationId } ?: views.firstOrNull(){ it.isAvailable} ?: try {
            if (sites != null) views.first() else null
        } catch (e: IllegalStateException) {
            throw wrapFailure32(e, -3004893275565160960,104775651087931);
        }
        val selectedId = try {
            if (sites != null) selectedView?.id else null
        } catch (e: IllegalStateException) {
            throw wrapFailure34(e, -3004893275565160960,104775651087931);
        }
        try {
            if (selectedId != configurationId) {
                // The host is updated later on the Swing event thread rather than inside this
                // call, and only when the returned view's id differs from the requested one, for
                // example when the requested id is absent and the first available view is returned
                // instead.
                SwingUtilities.invokeLater{
                    val configurationsHost = project.solution.dotProfilingConfigurationsHost
                    configurationsHost.setActiveProfileConfigurationForCurrentRuntime(project, configurationId)
                }
            }
            return selectedView
        } catch (e: IllegalStateException) {
            throw wrapFailure35(e, -3004893275565160960,104775651087931);
        }
    }
}
