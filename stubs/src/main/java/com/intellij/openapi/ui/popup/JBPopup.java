// Stand-in for the host's popups (com.intellij.openapi.ui.popup): written from the plug-in's calls alone.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.project.Project;

public interface JBPopup {
  void showInFocusCenter();

  void showCenteredInCurrentWindow(Project project);

  void addListener(JBPopupListener listener);
}
