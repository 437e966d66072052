// Stand-in for the host's execution errors (com.intellij.execution): written from the plug-in's calls alone.
package com.intellij.execution;

public class CantRunException extends ExecutionException {
  public CantRunException(String message) {
    super(message);
  }
}
