// Stand-in for the host's execution results (com.intellij.execution): written from the plug-in's calls alone.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

public interface ExecutionResult {
  ExecutionConsole getExecutionConsole();
  ProcessHandler getProcessHandler();
}
