// Stand-in for the host's unit testing (com.jetbrains.rider.unitTesting): written from the plug-in's calls alone.
// The project's tests are the <unitTest name=".." assembly=".." tfm=".." selected="true" session="true"/> elements of
// project.xml: selected ones are the selection, session ones the current session. A target's tests run, one run per
// test assembly, under the profiling back end (its stand-in), on the runtime that the assembly's target framework runs on.
package com.jetbrains.rider.unitTesting

import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.intellij.standin.ProjectImpl
import com.intellij.standin.children
import com.jetbrains.rider.backend.ProfilingConfigurationsBackEnd
import com.jetbrains.rider.model.Runtime
import com.jetbrains.rider.runtime.DotNetRuntime
import com.jetbrains.rider.runtime.RiderDotNetActiveRuntimeHost
import com.jetbrains.rider.runtime.mono.MonoRuntimeType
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
        val backEnd = (project as ProjectImpl).backEnds.filterIsInstance<ProfilingConfigurationsBackEnd>().single()
        for ((assembly, inAssembly) in tests.groupBy { it.assembly }) {
            val name = "Unit tests: ${inAssembly.joinToString { it.name.substringAfterLast('.') }}"
            val tfm = inAssembly.first().tfm
            val runtime = DotNetRuntime.detectRuntimeForProject("UnitTest", RiderDotNetActiveRuntimeHost(), false, assembly, tfm)
            backEnd.profileTests(name, assembly, "--filter " + inAssembly.joinToString("|") { "FullyQualifiedName=${it.name}" },
                project.basePath!!, if (runtime?.type == MonoRuntimeType) Runtime.Mono else Runtime.Net)
        }
    }

    companion object {
        fun getInstance(project: Project): RiderUnitTestHost = project.getService(RiderUnitTestHost::class.java)
    }
}
