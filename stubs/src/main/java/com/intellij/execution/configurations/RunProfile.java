// Stand-in for the host's run profiles (com.intellij.execution.configurations): written from the plug-in's calls alone.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import javax.swing.Icon;

public interface RunProfile {
  RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;
  String getName();
  Icon getIcon();
}
