// Stand-in for the host's action system (com.intellij.openapi.actionSystem): written from the plug-in's calls alone.
package com.intellij.openapi.actionSystem;

public class Separator extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
