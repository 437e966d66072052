// Stand-in for the host's action system (com.intellij.openapi.actionSystem): written from the plug-in's calls alone.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** An action with an on/off state: performing it flips the state; update shows the state as the "selected" property. */
public abstract class ToggleAction extends AnAction implements Toggleable {
  public ToggleAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public abstract boolean isSelected(AnActionEvent e);

  public abstract void setSelected(AnActionEvent e, boolean state);

  @Override
  public void actionPerformed(AnActionEvent e) {
    boolean state = !isSelected(e);
    setSelected(e, state);
    e.getPresentation().putClientProperty("selected", state);
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().putClientProperty("selected", isSelected(e));
  }
}
