// Stand-in for the host's runner settings (com.intellij.execution.configurations): written from the plug-in's calls alone.
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
