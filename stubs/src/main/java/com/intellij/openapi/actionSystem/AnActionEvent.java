// Stand-in for the host's action system (com.intellij.openapi.actionSystem): written from the plug-in's calls alone.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final Presentation presentation;
  private final DataContext dataContext;
  private final String place;

  public AnActionEvent(DataContext dataContext, Presentation presentation, String place) {
    this.dataContext = dataContext;
    this.presentation = presentation;
    this.place = place;
  }

  public Presentation getPresentation() {
    return presentation;
  }

  public DataContext getDataContext() {
    return dataContext;
  }

  public String getPlace() {
    return place;
  }

  public Project getProject() {
    return (Project) dataContext.getData("project");
  }
}
