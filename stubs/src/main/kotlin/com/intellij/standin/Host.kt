// Stand-in for the host IDE itself: written from the plug-in's calls alone. It does the host's part and no more:
// it loads the parts' descriptors, creates the classes they register, opens a project folder and performs steps.
package com.intellij.standin

import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.executors.DefaultRunProgramRunner
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.Application
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.launch
import java.io.File

object Host {
    val output = ArrayList<String>()
    var echo = true

    /** Queued answers for popups (pick:) and dialogs (button:), taken in order. */
    val answers = ArrayDeque<String>()

    val plugins = ArrayList<LoadedPlugin>()
    val actions = LinkedHashMap<String, AnAction>()
    private val registrations = LinkedHashMap<String, MutableList<Registration>>()
    private val extensionInstances = HashMap<String, List<Any>>()
    private val later = java.util.concurrent.LinkedBlockingQueue<Runnable>()
    private val activeJobs = java.util.concurrent.atomic.AtomicInteger()

    /** Runs coroutines on the UI thread, through the invokeLater queue. */
    val uiDispatcher = object : kotlinx.coroutines.CoroutineDispatcher() {
        override fun dispatch(context: kotlin.coroutines.CoroutineContext, block: Runnable) = invokeLater(block)
    }

    /** Background work runs on pooled threads, as on the host. */
    val backgroundDispatcher: kotlinx.coroutines.CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Default

    /** A coroutine in a scope that the lifetime cancels; the start waits for it after each step. */
    fun launch(
        lifetime: com.jetbrains.rd.util.lifetime.Lifetime,
        context: kotlin.coroutines.CoroutineContext,
        start: kotlinx.coroutines.CoroutineStart = kotlinx.coroutines.CoroutineStart.DEFAULT,
        block: suspend kotlinx.coroutines.CoroutineScope.() -> Unit
    ): kotlinx.coroutines.Job {
        val job = kotlinx.coroutines.SupervisorJob()
        lifetime.onTermination { job.cancel() }
        activeJobs.incrementAndGet()
        val failure = kotlinx.coroutines.CoroutineExceptionHandler { _, error -> print("[log error] coroutine failed: ${describe(error)}") }
        val launched = kotlinx.coroutines.CoroutineScope(job + context + failure).launch(start = start, block = block)
        launched.invokeOnCompletion { activeJobs.decrementAndGet() }
        return launched
    }

    lateinit var application: ApplicationImpl
        private set

    private var currentServiceLifetime: com.jetbrains.rd.util.lifetime.Lifetime? = null

    /** The lifetime of the container whose service is being created now. */
    fun serviceLifetime(): com.jetbrains.rd.util.lifetime.Lifetime =
        (currentServiceLifetime ?: com.jetbrains.rd.util.lifetime.Lifetime.Eternal).createNested()

    fun <T> withServiceLifetime(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, create: () -> T): T {
        val outer = currentServiceLifetime
        currentServiceLifetime = lifetime
        try {
            return create()
        } finally {
            currentServiceLifetime = outer
        }
    }

    /** The error, its root cause and the own code the cause was thrown in. */
    fun describe(error: Throwable): String {
        val cause = generateSequence(error) { it.cause }.last()
        val where = cause.stackTrace.firstOrNull { it.className.startsWith("com.jetbrains.dot") }?.let { " at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" } ?: ""
        return if (cause === error) "$error$where" else "$error (cause: $cause$where)"
    }

    fun print(line: String) {
        output.add(line)
        if (echo) println(line)
    }

    fun invokeLater(runnable: Runnable) {
        later.add(runnable)
    }

    /**
     * Runs what was queued with invokeLater, including what the queued code queues in turn, and waits for the
     * coroutines still running (up to a minute without progress).
     */
    fun runQueued() {
        while (true) {
            val next = later.poll() ?: if (activeJobs.get() == 0) return else later.poll(60, java.util.concurrent.TimeUnit.SECONDS)
            if (next == null) return print("[host] gave up waiting for ${activeJobs.get()} running coroutines")
            next.run()
        }
    }

    fun register(epName: String, registration: Registration) {
        registrations.getOrPut(epName) { ArrayList() }.add(registration)
    }

    fun registrations(epName: String): List<Registration> = registrations[epName].orEmpty()

    @Suppress("UNCHECKED_CAST")
    fun <T> extensions(epName: String): List<T> = extensionInstances.getOrPut(epName) {
        registrations(epName).map { it.instantiate() }
    } as List<T>

    /**
     * Forgets everything of an earlier start, then loads the parts under [root] that have a descriptor: all of
     * them, or [parts] and the parts they depend on. With [sharedLoader] (tests) every part's classes come from it
     * instead of a class loader of the part's own.
     */
    fun start(root: File, parts: List<String>? = null, sharedLoader: ClassLoader? = null) {
        output.clear(); answers.clear(); plugins.clear(); actions.clear(); registrations.clear(); extensionInstances.clear(); later.clear()
        Registry.clearForStart()
        application = ApplicationImpl()
        register("com.intellij.executor", Registration.ofClass(DefaultRunExecutor::class.java))
        register("com.intellij.programRunner", Registration.ofClass(DefaultRunProgramRunner::class.java))
        PluginLoader.load(root, parts, sharedLoader)
        HostActions.registerBuiltIns()
        application.createComponents()
    }

    fun openProject(dir: File): ProjectImpl = ProjectImpl.open(dir)

    /** One step of the start's command line; see the README for the forms. */
    fun perform(project: ProjectImpl, step: String) {
        val kind = step.substringBefore(':')
        val argument = step.substringAfter(':', "")
        when (kind) {
            "select" -> project.runManager.select(argument)
            "registry" -> {
                Registry.get(argument.substringBefore('=')).setValue(argument.substringAfter('='))
                print("[registry] $argument")
            }
            "pick", "button" -> answers.addLast(step)
            "action" -> HostActions.perform(project, argument)
            "search" -> SearchEverywhere.search(project, argument)
            "close" -> {
                project.close()
                print("[project] closed ${project.name}")
            }
            else -> print("[host] unknown step: $step")
        }
        runQueued()
    }

    /** The entry an answer names: the one whose text is the answer, else starts with it, else contains it. */
    fun <T> choose(entries: List<T>, answer: String, text: (T) -> String): T? =
        entries.firstOrNull { text(it) == answer } ?: entries.firstOrNull { text(it).startsWith(answer) } ?: entries.firstOrNull { text(it).contains(answer) }

    /** Takes the next queued answer of that kind ("pick" or "button"), if it is the next one. */
    fun takeAnswer(kind: String): String? {
        val next = answers.firstOrNull() ?: return null
        if (!next.startsWith("$kind:")) return null
        answers.removeFirst()
        return next.substringAfter(':')
    }
}

class ApplicationImpl : ComponentManagerImpl(), Application {
    override fun invokeLater(runnable: Runnable) = Host.invokeLater(runnable)
    override fun invokeAndWait(runnable: Runnable) = runnable.run()
    override fun executeOnPooledThread(runnable: Runnable) = Host.invokeLater(runnable)
    override val isDispatchThread: Boolean get() = true

    fun createComponents() = createComponents("com.intellij.applicationComponent")
}

object HostMain {
    /** Arguments: the project folder, then steps. The parts are read from the folder in -Dhost.root (default: here). */
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isEmpty()) {
            System.err.println("usage: <project folder> [select:NAME | registry:KEY=VALUE | pick:TEXT | button:TEXT | action:ID | close]...")
            System.err.println("   or: --starter <command> [arguments...]")
            kotlin.system.exitProcess(2)
        }
        System.setProperty("java.awt.headless", "true")
        Host.start(File(System.getProperty("host.root", ".")))
        if (args[0] == "--starter") return Starters.run(args.getOrElse(1) { "" }, args.drop(2))
        val project = Host.openProject(File(args[0]))
        args.drop(1).forEach { Host.perform(project, it) }
        project.close()
    }
}
