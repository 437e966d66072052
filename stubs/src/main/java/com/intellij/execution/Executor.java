// Stand-in for the host's executor API (com.intellij.execution): written from the plug-in's calls alone.
package com.intellij.execution;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import javax.swing.Icon;

public abstract class Executor {
  public static final ExtensionPointName<Executor> EXECUTOR_EXTENSION_NAME = new ExtensionPointName<>("com.intellij.executor");

  public abstract String getToolWindowId();
  public abstract Icon getToolWindowIcon();
  public abstract Icon getIcon();
  public abstract Icon getDisabledIcon();
  public abstract String getDescription();
  public abstract String getActionName();
  public abstract String getId();
  public abstract String getStartActionText();
  public abstract String getContextActionId();
  public abstract String getHelpId();

  public String getStartActionText(String configurationName) {
    return getStartActionText() + " '" + shortenNameIfNeed(configurationName) + "'";
  }

  public boolean isApplicable(Project project) {
    return true;
  }

  /** Names longer than 40 characters keep their first and last parts around an ellipsis. */
  public static String shortenNameIfNeed(String name) {
    return name.length() <= 40 ? name : name.substring(0, 19) + "..." + name.substring(name.length() - 18);
  }
}
