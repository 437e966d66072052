// Stand-in for the host's process handlers (com.intellij.execution.process): written from the plug-in's calls alone.
package com.intellij.execution.process;

public abstract class ProcessHandler {
}
