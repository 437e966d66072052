// Stand-in for the host's consoles (com.intellij.execution.ui): written from the plug-in's calls alone.
package com.intellij.execution.ui;

public interface ExecutionConsole {
}
