// Stand-in for the host's dialogs (com.intellij.openapi.ui): written from the plug-in's calls alone.
// show() prints the dialog and answers it from the start's queued answers (StandInDialog); no answer cancels it.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.standin.StandInDialog;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  public static final int NEXT_USER_EXIT_CODE = 2;

  private final Project project;
  private String title = "";
  private int exitCode = CANCEL_EXIT_CODE;

  private final Action okAction = new AbstractAction("OK") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doOKAction();
    }
  };

  private final Action cancelAction = new AbstractAction("Cancel") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doCancelAction();
    }
  };

  protected DialogWrapper(Project project) {
    this.project = project;
  }

  public Project getProject() { return project; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  /**
   * Empty here, where the host's init() builds the dialog through createCenterPanel; this stub
   * calls that on every show() instead.
   */
  protected void init() {
  }

  protected abstract JComponent createCenterPanel();

  protected Action[] createActions() {
    return new Action[]{getOKAction(), getCancelAction()};
  }

  public Action getOKAction() { return okAction; }
  public Action getCancelAction() { return cancelAction; }

  protected void doOKAction() {
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  /**
   * Only records the code; the host's close also disposes the dialog.
   */
  public void close(int exitCode) {
    this.exitCode = exitCode;
  }

  public int getExitCode() { return exitCode; }
  public boolean isOK() { return exitCode == OK_EXIT_CODE; }

  public void show() {
    exitCode = CANCEL_EXIT_CODE;
    StandInDialog.run(this, createCenterPanel(), createActions());
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }
}
