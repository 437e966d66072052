// Stand-in for the host's action system (com.intellij.openapi.actionSystem): written from the plug-in's calls alone.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();

  public AnAction() {
  }

  public AnAction(String text) {
    this(text, null, null);
  }

  public AnAction(String text, String description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  public final Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  public void update(AnActionEvent e) {
  }

  public abstract void actionPerformed(AnActionEvent e);

  /** Whether a toolbar shows the text next to the icon. */
  public boolean displayTextInToolbar() {
    return false;
  }

  /** Marks actions whose update may run while the UI is being built. */
  public interface TransparentUpdate {
  }
}
