// Stand-in for the host's run configurations (com.intellij.execution.configurations): written from the plug-in's calls alone.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public interface RunConfiguration extends RunProfile {
  Project getProject();
  ConfigurationFactory getFactory();
}
