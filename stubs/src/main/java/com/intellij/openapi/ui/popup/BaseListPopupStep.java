// Stand-in for the host's popups (com.intellij.openapi.ui.popup): written from the plug-in's calls alone.
package com.intellij.openapi.ui.popup;

import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private final String title;
  private final List<T> values;
  private Runnable finalRunnable;

  public BaseListPopupStep(String title, List<? extends T> values) {
    this.title = title;
    this.values = new ArrayList<>(values);
  }

  @Override public String getTitle() { return title; }
  @Override public List<T> getValues() { return values; }
  /**
   * A null value gives "null" here, where the platform's step calls toString on it and throws.
   */
  @Override public String getTextFor(T value) { return String.valueOf(value); }
  @Override public Icon getIconFor(T value) { return null; }
  @Override public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) { return FINAL_CHOICE; }
  @Override public boolean hasSubstep(T selectedValue) { return false; }
  @Override public Runnable getFinalRunnable() { return finalRunnable; }

  public PopupStep<?> doFinalStep(Runnable runnable) {
    finalRunnable = runnable;
    return FINAL_CHOICE;
  }
}
