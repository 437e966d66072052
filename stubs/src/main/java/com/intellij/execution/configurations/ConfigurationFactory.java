// Stand-in for the host's configuration factories (com.intellij.execution.configurations): written from the plug-in's calls alone.
package com.intellij.execution.configurations;

public abstract class ConfigurationFactory {
}
