// Stand-in for the host's program runners (com.intellij.execution.runners): written from the plug-in's calls alone.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;

public abstract class GenericProgramRunner<S extends RunnerSettings> implements ProgramRunner<S> {
  @Override
  public void execute(ExecutionEnvironment environment) throws ExecutionException {
    execute(environment, null);
  }

  /** Asks the run profile for its state, then runs it; a null state runs nothing. */
  public void execute(ExecutionEnvironment environment, ProgramRunner.Callback callback) throws ExecutionException {
    RunProfileState state = environment.getState();
    if (state == null) return;
    execute(environment, callback, state);
  }

  protected void execute(ExecutionEnvironment environment, ProgramRunner.Callback callback, RunProfileState state) throws ExecutionException {
    // Here doExecute runs at once on the calling thread and the callback follows directly, whereas
    // the platform's runner starts it through the execution manager.
    RunContentDescriptor descriptor = doExecute(state, environment);
    if (callback != null) callback.processStarted(descriptor);
  }

  protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment) throws ExecutionException {
    ExecutionResult result = state.execute(environment.getExecutor(), this);
    return result == null ? null : new RunContentDescriptor(result.getExecutionConsole(), result.getProcessHandler(), null, environment.getRunProfile().getName(), environment.getRunProfile().getIcon());
  }
}
