package com.jetbrains.dotProfiler.configurations

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.ConfigurationView
import javax.swing.Icon

/**
 * The configuration's icon, greyed out when the configuration is not available; null when it has none.
 */
fun getProfileConfigIcon(view: ConfigurationView): Icon? {
    val icon = view.icon?.fromModel() ?: return null
    return if (view.isAvailable) icon else IconLoader.getDisabledIcon(icon)
}

@JvmName("getProfileConfigIconOf")
fun ConfigurationView.getProfileConfigIcon(): Icon? = getProfileConfigIcon(this)

val ConfigurationView.profileConfigIcon: Icon?
    @JvmName("profileConfigIconOf") get() = getProfileConfigIcon(this)

/**
 * The profiling configuration used by the last attach, which the attach popup offers first.
 */
@Service(Service.Level.PROJECT)
class LastUsedAttachConfiguration {
    var selectedConfiguration: ConfigurationView? = null

    companion object {
        fun getInstance(project: Project): LastUsedAttachConfiguration = project.service()
    }
}

/**
 * The selected run configuration as the back end is told it: its kind and name.
 */
object CanonicalConfiguration {
    fun createInstance(project: Project, lifetime: Lifetime, settings: RunnerAndConfigurationSettings?): String? =
        settings?.let { "${it.configuration.javaClass.simpleName}:${it.name}" }
}

/**
 * The targets a run configuration can be built for.
 */
enum class TargetFrameworks {
    NetFramework,
    NetCore
}

/**
 * Holds the encoded names of this package's keys. The decoder is not written here: the words are handed back as
 * they are, so a key keeps an opaque name (keys match by instance, not by name).
 */
object ConfigurationsHelper {
    fun decodeString(first: ULong, second: ULong, third: ULong): String =
        listOf(first, second, third).joinToString("") { it.toString(16).padStart(16, '0') }
}
