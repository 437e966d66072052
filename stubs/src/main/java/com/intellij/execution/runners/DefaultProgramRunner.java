// Stand-in for the host's program runners (com.intellij.execution.runners): written from the plug-in's calls alone.
package com.intellij.execution.runners;

import com.intellij.execution.configurations.RunnerSettings;

public abstract class DefaultProgramRunner extends GenericProgramRunner<RunnerSettings> {
}
