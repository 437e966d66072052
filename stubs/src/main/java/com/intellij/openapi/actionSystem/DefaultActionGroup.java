// Stand-in for the host's action system (com.intellij.openapi.actionSystem): written from the plug-in's calls alone.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> children = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(String text, boolean popup) {
    super(text, popup);
  }

  public DefaultActionGroup(AnAction... actions) {
    children.addAll(Arrays.asList(actions));
  }

  public void add(AnAction action) {
    children.add(action);
  }

  /**
   * Adds a new Separator on each call, where IntelliJ adds its one shared Separator instance.
   */
  public void addSeparator() {
    children.add(new Separator());
  }

  @Override
  public AnAction[] getChildren(AnActionEvent e) {
    return children.toArray(new AnAction[0]);
  }
}
