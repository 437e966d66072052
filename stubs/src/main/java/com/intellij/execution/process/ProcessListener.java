// Stand-in for the host's process listeners (com.intellij.execution.process): written from the plug-in's calls alone.
package com.intellij.execution.process;

public interface ProcessListener {
  default void processTerminated(ProcessEvent event) {
  }
}
