// Stand-in for the host's popups (com.intellij.openapi.ui.popup): written from the plug-in's calls alone.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {
  default void onClosed(LightweightWindowEvent event) {
  }
}
