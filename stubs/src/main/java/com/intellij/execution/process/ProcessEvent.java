// Stand-in for the host's process events (com.intellij.execution.process): written from the plug-in's calls alone.
package com.intellij.execution.process;

public class ProcessEvent {
  private final ProcessHandler processHandler;
  private final int exitCode;

  public ProcessEvent(ProcessHandler processHandler, int exitCode) {
    this.processHandler = processHandler;
    this.exitCode = exitCode;
  }

  public ProcessHandler getProcessHandler() { return processHandler; }
  public int getExitCode() { return exitCode; }
}
