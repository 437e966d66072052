// Stand-in for the host's process handlers (com.intellij.execution.process): written from the plug-in's calls alone.
package com.intellij.execution.process;

import java.util.ArrayList;
import java.util.List;

/** A process that listeners hear end; destroying it ends it. */
public abstract class ProcessHandler {
  private final List<ProcessListener> listeners = new ArrayList<>();
  private boolean terminated;

  public void addProcessListener(ProcessListener listener) {
    listeners.add(listener);
  }

  public boolean isProcessTerminated() {
    return terminated;
  }

  protected abstract void destroyProcessImpl();

  public void destroyProcess() {
    if (terminated) return;
    destroyProcessImpl();
    notifyProcessTerminated(0);
  }

  protected void notifyProcessTerminated(int exitCode) {
    terminated = true;
    ProcessEvent event = new ProcessEvent(this, exitCode);
    for (ProcessListener listener : new ArrayList<>(listeners)) listener.processTerminated(event);
  }
}
