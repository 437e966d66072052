// Stand-in for the host's popups (com.intellij.openapi.ui.popup): written from the plug-in's calls alone.
package com.intellij.openapi.ui.popup;

import com.intellij.standin.StandInPopup;

public abstract class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory() {
    @Override
    public ListPopup createListPopup(ListPopupStep<?> step) {
      return new StandInPopup(step);
    }
  };

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  public abstract ListPopup createListPopup(ListPopupStep<?> step);
}
