// Stand-in for the host's popups (com.intellij.openapi.ui.popup): written from the plug-in's calls alone.
package com.intellij.openapi.ui.popup;

public class ListSeparator {
  private final String text;

  public ListSeparator() {
    this("");
  }

  public ListSeparator(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
