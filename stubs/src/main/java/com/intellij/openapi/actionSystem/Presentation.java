// Stand-in for the host's action system (com.intellij.openapi.actionSystem): written from the plug-in's calls alone.
package com.intellij.openapi.actionSystem;

import java.util.HashMap;
import java.util.Map;
import javax.swing.Icon;

/**
 * Setters only store values here; the host's Presentation also notifies its property change
 * listeners.
 */
public final class Presentation {
  private String text;
  private String description;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;
  private final Map<String, Object> clientProperties = new HashMap<>();

  public Presentation() {
  }

  public Presentation(String text) {
    this.text = text;
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isEnabledAndVisible() { return enabled && visible; }

  public void setEnabledAndVisible(boolean value) {
    enabled = value;
    visible = value;
  }

  public Object getClientProperty(String key) { return clientProperties.get(key); }
  /**
   * A null value is kept as an entry here, where the host's Presentation removes the key instead.
   */
  public void putClientProperty(String key, Object value) { clientProperties.put(key, value); }

  public Presentation copy() {
    Presentation copy = new Presentation(text);
    copy.description = description;
    copy.icon = icon;
    copy.enabled = enabled;
    copy.visible = visible;
    copy.clientProperties.putAll(clientProperties);
    return copy;
  }

  /** One line: the text, then the state, icon, description and client properties that are set. */
  @Override
  public String toString() {
    StringBuilder line = new StringBuilder("\"" + (text == null ? "" : text) + "\"");
    line.append(visible ? (enabled ? " enabled" : " disabled") : " hidden");
    if (icon != null) line.append(" icon=").append(icon);
    if (description != null && !description.isEmpty()) line.append(" description=\"").append(description).append('"');
    clientProperties.forEach((key, value) -> line.append(' ').append(key).append('=').append(value));
    return line.toString();
  }
}
