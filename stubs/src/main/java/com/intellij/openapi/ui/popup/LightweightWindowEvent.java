// Stand-in for the host's popups (com.intellij.openapi.ui.popup): written from the plug-in's calls alone.
package com.intellij.openapi.ui.popup;

/** How a popup closed: isOk when an entry was chosen. */
public class LightweightWindowEvent {
  private final JBPopup popup;
  private final boolean ok;

  public LightweightWindowEvent(JBPopup popup, boolean ok) {
    this.popup = popup;
    this.ok = ok;
  }

  public JBPopup asPopup() { return popup; }
  public boolean isOk() { return ok; }
}
