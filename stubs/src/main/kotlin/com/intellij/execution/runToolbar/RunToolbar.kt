// Stand-in for the host's run toolbar data (com.intellij.execution.runToolbar): written from the plug-in's calls alone.
// The stand-in's run toolbar has one slot, "main", which shows the selected run configuration.
package com.intellij.execution.runToolbar

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext

class RunToolbarData(val id: String, val configuration: RunnerAndConfigurationSettings?, val environment: ExecutionEnvironment?)

fun DataContext.runToolbarData(): RunToolbarData? = getData("runToolbarData") as RunToolbarData?

/** The execution that the toolbar slot shows, if one runs. */
fun AnActionEvent.environment(): ExecutionEnvironment? = dataContext.runToolbarData()?.environment
