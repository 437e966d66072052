// Stand-in for the host's popups (com.intellij.openapi.ui.popup): written from the plug-in's calls alone.
package com.intellij.openapi.ui.popup;

import java.util.List;
import javax.swing.Icon;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  String getTextFor(T value);

  Icon getIconFor(T value);

  default ListSeparator getSeparatorAbove(T value) {
    return null;
  }
}
