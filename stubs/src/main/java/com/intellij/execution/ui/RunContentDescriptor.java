// Stand-in for the host's run content (com.intellij.execution.ui): written from the plug-in's calls alone.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import javax.swing.Icon;
import javax.swing.JComponent;

public class RunContentDescriptor {
  public static final com.intellij.openapi.util.Key<RunContentDescriptor> DESCRIPTOR_KEY = com.intellij.openapi.util.Key.create("Descriptor");

  private final ExecutionConsole console;
  private final ProcessHandler processHandler;
  private final JComponent component;
  private final String displayName;
  private final Icon icon;

  public RunContentDescriptor(ExecutionConsole console, ProcessHandler processHandler, JComponent component, String displayName, Icon icon) {
    this.console = console;
    this.processHandler = processHandler;
    this.component = component;
    this.displayName = displayName;
    this.icon = icon;
  }

  /** The id of the run the descriptor shows; 0 when it has none. */
  public long getExecutionId() { return 0; }
  public ExecutionConsole getExecutionConsole() { return console; }
  public ProcessHandler getProcessHandler() { return processHandler; }
  public JComponent getComponent() { return component; }
  public String getDisplayName() { return displayName; }
  public Icon getIcon() { return icon; }
}
