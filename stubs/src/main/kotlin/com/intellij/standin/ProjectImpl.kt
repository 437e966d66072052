// Stand-in for the host's application and project containers: written from the plug-in's calls alone.
// A project folder holds project.xml: its run configurations, and the data the back-end stand-in starts with.
package com.intellij.standin

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.backend.ProfilerBackEnd
import com.jetbrains.rider.model.RunnableProject
import com.jetbrains.rider.model.Solution
import com.jetbrains.rider.model.runnableProjectsModel
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetExeConfiguration
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetRunParameters
import com.jetbrains.rider.run.configurations.launchSettings.LaunchSettingsConfiguration
import com.jetbrains.rider.run.configurations.project.DotNetProjectConfiguration
import com.jetbrains.rider.run.configurations.remote.DotNetRemoteConfiguration
import com.jetbrains.rider.run.configurations.remote.UnityAttachToEditorConfiguration
import com.jetbrains.rider.run.configurations.unityExe.UnityExeConfigurationFactory
import com.jetbrains.rider.runtime.RiderDotNetActiveRuntimeHost
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/** Components and services of the application (project == null) or of a project. */
open class ComponentManagerImpl : ComponentManager {
    protected open val project: Project? get() = null
    open val lifetime: com.jetbrains.rd.util.lifetime.Lifetime get() = com.jetbrains.rd.util.lifetime.Lifetime.Eternal
    protected val components = ArrayList<Any>()
    private val services = HashMap<Class<*>, Any>()

    fun createComponents(epName: String) {
        Host.registrations(epName).forEach { components.add(it.instantiate(project)) }
    }

    override fun <T> getComponent(componentClass: Class<T>): T =
        componentClass.cast(components.firstOrNull { componentClass.isInstance(it) } ?: throw IllegalStateException("no component ${componentClass.name}"))

    /** Services under construction, so that one asked for while it is being created fails instead of looping. */
    private val creating = HashSet<Class<*>>()

    override fun <T> getService(serviceClass: Class<T>): T {
        services[serviceClass]?.let { return serviceClass.cast(it) }
        check(creating.add(serviceClass)) { "service ${serviceClass.name} asks for itself while it is being created" }
        try {
            val epName = if (project == null) "com.intellij.applicationService" else "com.intellij.projectService"
            val registered = Host.registrations(epName).firstOrNull {
                (it.attribute("serviceInterface") ?: it.className) == serviceClass.name
            }
            // A class with no registration is still constructed here, by its project or
            // no-argument constructor. On the host, getService gives null for a class that is
            // neither registered nor a light service.
            val instance = Host.withServiceLifetime(lifetime) { registered?.instantiate(project) ?: newInstance(serviceClass, project) }
            services[serviceClass] = instance
            return serviceClass.cast(instance)
        } finally {
            creating.remove(serviceClass)
        }
    }

    override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)
}

class ProjectImpl private constructor(val dir: File, val file: Element) : ComponentManagerImpl(), Project,
    com.intellij.openapi.util.UserDataHolder by com.intellij.openapi.util.UserDataHolderBase() {
    override val project: Project get() = this
    override val name: String = file.getAttribute("name").ifEmpty { dir.name }
    override val basePath: String = dir.absolutePath
    override var isDisposed = false
        private set
    override val messageBus = MessageBus()
    override val lifetime = LifetimeDefinition()
    val solution = Solution()
    val runManager = RunManagerImpl(this)
    val toolWindows = LinkedHashMap<String, ToolWindow>()
    lateinit var backEnd: ProfilerBackEnd
        private set

    /** Every part of the back-end stand-in that this project started, the profiling one first. */
    val backEnds = ArrayList<Any>()

    /**
     * Only the lifetime is ended and the flag set. Services and components that implement
     * Disposable are not disposed here, unlike on the host, and no project-closing listeners are
     * told.
     */
    fun close() {
        lifetime.terminate()
        isDisposed = true
    }

    companion object {
        fun open(dir: File): ProjectImpl {
            val file = File(dir, "project.xml")
            if (!file.isFile) throw IllegalArgumentException("${dir.path} is not a project folder: it has no project.xml")
            val project = ProjectImpl(dir, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement)
            project.components.add(RiderDotNetActiveRuntimeHost())
            project.runManager.load()
            project.backEnd = ProfilerBackEnd(project, project.file)
            project.backEnds.add(project.backEnd)
            project.backEnds.add(com.jetbrains.rider.backend.ProfilingConfigurationsBackEnd(project, project.file))
            project.backEnds.add(com.jetbrains.rider.backend.SnapshotBackEnd(project, project.file))
            project.backEnds.add(com.jetbrains.rider.backend.ActionBackEnd(project))
            project.backEnds.add(com.jetbrains.rider.backend.SnapshotGotoBackEnd(project, project.file))
            project.solution.runnableProjectsModel.projects.set(project.runManager.allSettings
                .map { it.configuration }.filterIsInstance<DotNetProjectConfiguration>().map { RunnableProject(it.name, it.parameters.projectKind) })
            // Each registered project listener is instantiated and subscribed as the project
            // opens. The host creates listeners lazily, on the first message of their topic.
            Host.registrations("com.intellij.projectListener").forEach { listener ->
                val topicOwner = Class.forName(listener.attribute("topic")!!, true, listener.loadClass().classLoader)
                @Suppress("UNCHECKED_CAST")
                val topic = topicOwner.getField("TOPIC").get(null) as com.intellij.util.messages.Topic<Any>
                project.messageBus.connect().subscribe(topic, listener.instantiate(project))
            }
            for (registration in Host.registrations("com.intellij.toolWindow")) {
                val id = registration.attribute("id")!!
                val toolWindow = ToolWindow(id, project, registration.attribute("icon")?.let(::iconField))
                val factory = registration.instantiate() as ToolWindowFactory
                if (!factory.shouldBeAvailable(project)) continue
                factory.init(toolWindow)
                // Content is created at once for every tool window whose factory says it should be
                // available. The host calls createToolWindowContent only when the tool window is
                // first shown.
                factory.createToolWindowContent(project, toolWindow)
                ToolWindowContents.add(project, toolWindow)
                project.toolWindows[id] = toolWindow
            }
            com.intellij.openapi.wm.StandInStatusBar.open(project)
            project.createComponents("com.intellij.projectComponent")
            project.messageBus.syncPublisher(RunManagerListener.TOPIC).stateLoaded(project.runManager, true)
            for (registration in Host.registrations("com.intellij.rdclient.solutionExtListener")) {
                val listener = try {
                    registration.instantiate(project) as com.jetbrains.rd.protocol.SolutionExtListener<Any>
                } catch (e: Throwable) {
                    Host.print("[log error] cannot create ${registration.className}: ${e.cause ?: e}")
                    continue
                }
                val modelClass = listener.javaClass.genericInterfaces.filterIsInstance<java.lang.reflect.ParameterizedType>()
                    .first { it.rawType == com.jetbrains.rd.protocol.SolutionExtListener::class.java }.actualTypeArguments[0] as Class<Any>
                listener.extensionCreated(project.lifetime, project, project.solution.model(modelClass) { modelClass.getConstructor().newInstance() })
            }
            Host.print("[project] opened ${project.name}: ${project.runManager.allSettings.size} run configurations, selected: ${project.runManager.selectedConfiguration?.name ?: "none"}")
            Host.runQueued()
            return project
        }

        /** An icon named by its holder's static field, as descriptors name icons: package.Holder.Group.Field. */
        private fun iconField(path: String): javax.swing.Icon? {
            val owner = path.substringBeforeLast('.')
            val candidates = generateSequence(owner) { if ('.' in it) it.substringBeforeLast('.') else null }
                .map { prefix -> prefix + owner.removePrefix(prefix).replace('.', '$') }
            for (plugin in Host.plugins) for (name in candidates) {
                val cls = runCatching { plugin.loader.loadClass(name) }.getOrNull() ?: continue
                return cls.getField(path.substringAfterLast('.')).get(null) as javax.swing.Icon
            }
            return null
        }
    }
}

class RunManagerImpl(private val project: ProjectImpl) : RunManager() {
    private class Settings(override val configuration: RunConfiguration) : RunnerAndConfigurationSettings {
        override val name: String get() = configuration.name
    }

    override val allSettings = ArrayList<RunnerAndConfigurationSettings>()
    val recentlyUsed = ArrayList<String>()

    override var selectedConfiguration: RunnerAndConfigurationSettings? = null
        set(value) {
            field = value
            project.messageBus.syncPublisher(RunManagerListener.TOPIC).runConfigurationSelected(value)
        }

    override fun refreshUsagesList(profile: RunProfile) {
        recentlyUsed.remove(profile.name)
        recentlyUsed.add(0, profile.name)
    }

    fun select(name: String) {
        val settings = if (name.isEmpty()) null else allSettings.firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("no run configuration '$name'")
        Host.print("[run manager] selected: ${settings?.name ?: "none"}")
        selectedConfiguration = settings
    }

    /** Reads the run configurations of project.xml; the one marked selected="true" is selected. */
    fun load() {
        for (element in project.file.children("runConfiguration")) {
            val name = element.getAttribute("name")
            val parameters = DotNetRunParameters(
                element.getAttribute("exePath"), element.getAttribute("arguments"),
                element.getAttribute("workingDirectory").ifEmpty { project.basePath }, element.getAttribute("mono") == "true",
                element.getAttribute("tfm").ifEmpty { null }, element.getAttribute("projectKind").ifEmpty { "Console" })
            val configuration: RunConfiguration = when (val type = element.getAttribute("type")) {
                "DotNetProject" -> DotNetProjectConfiguration(name, project, parameters)
                "DotNetExe" -> DotNetExeConfiguration(name, project, null, parameters)
                "UnityExe" -> DotNetExeConfiguration(name, project, UnityExeConfigurationFactory(), parameters)
                "LaunchSettings" -> LaunchSettingsConfiguration(name, project, parameters, element.getAttribute("commandName"))
                "DotNetRemote" -> DotNetRemoteConfiguration(name, project)
                "UnityAttach" -> UnityAttachToEditorConfiguration(name, project)
                else -> throw IllegalArgumentException("run configuration '$name' has an unknown type '$type'")
            }
            val settings = Settings(configuration)
            allSettings.add(settings)
            if (element.getAttribute("selected") == "true") selectedConfiguration = settings
        }
    }
}
