// Stand-in for the host's unit testing (com.jetbrains.rider.unitTesting): written from the plug-in's calls alone.
// The project's tests are the <unitTest name=".." assembly=".." tfm=".." selected="true" session="true"/> elements of
// project.xml: selected ones are the selection, session ones the current session. A target's tests run, one run per
// test assembly, through the registered executor that the target names, as the host's runners run a configuration.
package com.jetbrains.rider.unitTesting

import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.standin.children
import com.jetbrains.rider.run.configurations.dotNetExe.DotNetRunParameters
import com.jetbrains.rider.run.configurations.project.DotNetProjectConfiguration
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestHost(private val project: Project) {
    private class UnitTest(val name: String, val assembly: String, val tfm: String?, val selected: Boolean, val inSession: Boolean)

    /** The targets handed over, as "operation executor scope: tests". */
    val requests = ArrayList<String>()

    private val all = (project as ProjectImpl).file.children("unitTest").map {
        UnitTest(it.getAttribute("name"), it.getAttribute("assembly"), it.getAttribute("tfm").ifEmpty { null },
            it.getAttribute("selected") == "true", it.getAttribute("session") == "true")
    }

    fun tests(scope: RiderUnitTestTargetScope): List<String> = scoped(scope).map { it.name }

    private fun scoped(scope: RiderUnitTestTargetScope) = all.filter {
        when (scope) {
            RiderUnitTestTargetScope.SelectedElements -> it.selected
            RiderUnitTestTargetScope.CurrentNotEmptySession -> it.inSession
        }
    }

    fun run(backendId: String, target: RiderUnitTestTarget) {
        val tests = scoped(target.scope)
        val request = "${target.operation} ${target.executor} ${target.scope}: ${tests.joinToString { it.name }}"
        requests.add(request)
        Host.print("[unit tests] action '$backendId': $request")
        val executor = Executor.EXECUTOR_EXTENSION_NAME.extensionList.firstOrNull { it.id == target.executor.executorId }
            ?: return Host.print("[unit tests] there is no executor ${target.executor.executorId}")
        for ((assembly, inAssembly) in tests.groupBy { it.assembly }) {
            val name = "Unit tests: ${inAssembly.joinToString { it.name.substringAfterLast('.') }}"
            val parameters = DotNetRunParameters(assembly, "--filter " + inAssembly.joinToString("|") { "FullyQualifiedName=${it.name}" },
                project.basePath!!, false, inAssembly.first().tfm, "UnitTest")
            val configuration = DotNetProjectConfiguration(name, project, parameters)
            ProgramRunnerUtil.executeConfiguration(object : RunnerAndConfigurationSettings {
                override val configuration = configuration
                override val name = name
            }, executor)
        }
    }

    companion object {
        fun getInstance(project: Project): RiderUnitTestHost = project.getService(RiderUnitTestHost::class.java)
    }
}
