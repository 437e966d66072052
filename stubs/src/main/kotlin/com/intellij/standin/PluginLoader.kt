// Stand-in for the host's plug-in loading: written from the plug-in's calls alone.
// Each part with a descriptor (<part>/src/main/resources/META-INF/plugin.xml) gets its own class loader over
// <part>/target/classes: the part's own classes first, then the parts it depends on, then the host.
package com.intellij.standin

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import org.w3c.dom.Element
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.util.Collections
import java.util.Enumeration
import javax.xml.parsers.DocumentBuilderFactory

class LoadedPlugin(val id: String, val dir: File, val loader: ClassLoader)

/** A class that a descriptor registers, with the element that registers it. */
class Registration(val plugin: LoadedPlugin?, val className: String, val element: Element?) {
    fun loadClass(): Class<*> = plugin?.loader?.loadClass(className) ?: Class.forName(className)

    fun instantiate(project: Project? = null): Any = newInstance(loadClass(), project)

    fun attribute(name: String): String? = element?.getAttribute(name)?.takeIf { it.isNotEmpty() }

    companion object {
        fun ofClass(cls: Class<*>) = Registration(null, cls.name, null)
    }
}

/** A Kotlin object is used as it is; otherwise the constructor that takes the project, or the one with no arguments. */
fun newInstance(cls: Class<*>, project: Project?): Any {
    runCatching { cls.getField("INSTANCE") }.getOrNull()?.let { return it.get(null) }
    val constructors = cls.declaredConstructors.onEach { it.isAccessible = true }
    constructors.firstOrNull { it.parameterTypes.size == 1 && it.parameterTypes[0] == Project::class.java && project != null }
        ?.let { return it.newInstance(project) }
    val noArguments = constructors.firstOrNull { it.parameterCount == 0 }
        ?: throw IllegalStateException("${cls.name} has no constructor the host can call")
    return noArguments.newInstance()
}

class PluginClassLoader(urls: Array<URL>, private val dependencies: List<ClassLoader>, private val host: ClassLoader) :
    URLClassLoader(urls, null) {
    override fun loadClass(name: String, resolve: Boolean): Class<*> = findInParts(name) ?: host.loadClass(name)

    /** The class from this part or the parts it depends on, without asking the host. */
    private fun findInParts(name: String): Class<*>? = synchronized(getClassLoadingLock(name)) {
        findLoadedClass(name) ?: runCatching { findClass(name) }.getOrNull()
        ?: dependencies.firstNotNullOfOrNull { (it as? PluginClassLoader)?.findInParts(name) }
    }

    private fun findResourceInParts(name: String): URL? =
        findResource(name) ?: dependencies.firstNotNullOfOrNull { (it as? PluginClassLoader)?.findResourceInParts(name) }

    override fun getResource(name: String): URL? = findResourceInParts(name) ?: host.getResource(name)

    override fun getResources(name: String): Enumeration<URL> =
        Collections.enumeration(Collections.list(findResources(name)) + Collections.list(host.getResources(name)))
}

object PluginLoader {
    private class Found(val dir: File, val root: Element) {
        val id: String = root.child("id")?.textContent?.trim() ?: dir.name
        /**
         * Every depends element counts as required here, including one marked optional="true". The
         * host would still load a plug-in whose optional dependency is absent.
         */
        val depends: List<String> = root.children("depends").map { it.textContent.trim() }
    }

    fun load(root: File, parts: List<String>?, sharedLoader: ClassLoader?) {
        val found = root.listFiles().orEmpty().sortedBy { it.name }.mapNotNull { dir ->
            val file = File(dir, "src/main/resources/META-INF/plugin.xml")
            if (!file.isFile) null
            else Found(dir, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement)
        }
        val byId = found.associateBy { it.id }
        val loaded = LinkedHashMap<String, LoadedPlugin>()
        fun load(part: Found) {
            if (part.id in loaded) return
            // A dependency that is not found throws and stops the whole start. The host instead
            // leaves only that plug-in unloaded and starts the rest.
            val dependencies = part.depends.map { id -> byId[id] ?: throw IllegalStateException("${part.id} depends on $id, which is not here") }
            dependencies.forEach(::load)
            val classes = File(part.dir, "target/classes")
            if (!classes.isDirectory) throw IllegalStateException("${part.dir.name} is not built: no ${classes.path}")
            val loader = sharedLoader ?: PluginClassLoader(arrayOf(classes.toURI().toURL()), dependencies.map { loaded.getValue(it.id).loader }, Host::class.java.classLoader)
            val plugin = LoadedPlugin(part.id, part.dir, loader)
            loaded[part.id] = plugin
            Host.plugins.add(plugin)
            read(plugin, part.root)
        }
        (if (parts == null) found else parts.map { name -> found.firstOrNull { it.dir.name == name } ?: throw IllegalStateException("no part $name") })
            .forEach(::load)
    }

    private fun read(plugin: LoadedPlugin, root: Element) {
        for (extensions in root.children("extensions")) {
            val namespace = extensions.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
            for (element in extensions.children()) {
                val className = listOf("implementation", "serviceImplementation", "factoryClass", "instance", "implementationClass")
                    .firstNotNullOfOrNull { element.getAttribute(it).takeIf(String::isNotEmpty) } ?: continue
                Host.register("$namespace.${element.tagName}", Registration(plugin, className, element))
            }
        }
        for ((section, epName) in listOf("application-components" to "com.intellij.applicationComponent", "project-components" to "com.intellij.projectComponent")) {
            root.children(section).flatMap { it.children("component") }.forEach {
                Host.register(epName, Registration(plugin, it.child("implementation-class")!!.textContent.trim(), it))
            }
        }
        for ((section, epName) in listOf("applicationListeners" to "com.intellij.applicationListener", "projectListeners" to "com.intellij.projectListener")) {
            root.children(section).flatMap { it.children("listener") }.forEach {
                Host.register(epName, Registration(plugin, it.getAttribute("class"), it))
            }
        }
        root.children("actions").flatMap { it.children() }.forEach { readAction(plugin, it) }
    }

    private fun readAction(plugin: LoadedPlugin, element: Element): AnAction? {
        if (element.tagName !in setOf("action", "group")) return null
        val registration = Registration(plugin, element.getAttribute("class").ifEmpty { "com.intellij.openapi.actionSystem.DefaultActionGroup" }, element)
        val action = try {
            registration.instantiate() as AnAction
        } catch (e: Throwable) {
            Host.print("[log error] cannot create action ${element.getAttribute("id")} (${registration.className}): ${Host.describe(e)}")
            return null
        }
        registration.attribute("text")?.let { action.templatePresentation.text = it }
        registration.attribute("description")?.let { action.templatePresentation.description = it }
        if (element.tagName == "group") {
            val group = action as com.intellij.openapi.actionSystem.ActionGroup
            registration.attribute("popup")?.let { group.isPopup = it.toBoolean() }
            if (group is com.intellij.openapi.actionSystem.DefaultActionGroup) element.children().forEach { child ->
                when (child.tagName) {
                    "separator" -> group.add(com.intellij.openapi.actionSystem.Separator())
                    "reference" -> HostActions.find(child.getAttribute("ref"))?.let(group::add)
                    else -> readAction(plugin, child)?.let(group::add)
                }
            }
        }
        HostActions.register(element.getAttribute("id"), action)
        return action
    }
}

internal fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

internal fun Element.child(tag: String): Element? = children(tag).firstOrNull()
