// Stand-in for the host IDE's action presentation: text, description, icon, enabled and visible, client properties, with change listeners.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

import javax.swing.Icon;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Presentation {
  public static final String PROP_TEXT = "text";
  public static final String PROP_DESCRIPTION = "description";
  public static final String PROP_ICON = "icon";
  public static final String PROP_ENABLED = "enabled";
  public static final String PROP_VISIBLE = "visible";

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private String text;
  private String description;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;
  private final Map<Key<?>, Object> clientProperties = new ConcurrentHashMap<>();

  public String getText() {
    return text;
  }

  /**
   * Text is kept as given, so "&Open" reads back as "&Open", whereas the IDE strips the mnemonic
   * mark and answers "Open".
   */
  public void setText(String text) {
    String old = this.text;
    this.text = text;
    changeSupport.firePropertyChange(PROP_TEXT, old, text);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    String old = this.description;
    this.description = description;
    changeSupport.firePropertyChange(PROP_DESCRIPTION, old, description);
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    Icon old = this.icon;
    this.icon = icon;
    changeSupport.firePropertyChange(PROP_ICON, old, icon);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    boolean old = this.enabled;
    this.enabled = enabled;
    changeSupport.firePropertyChange(PROP_ENABLED, old, enabled);
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    boolean old = this.visible;
    this.visible = visible;
    changeSupport.firePropertyChange(PROP_VISIBLE, old, visible);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(Key<T> key) {
    return (T)clientProperties.get(key);
  }

  public <T> void putClientProperty(Key<T> key, T value) {
    Object old = value == null ? clientProperties.remove(key) : clientProperties.put(key, value);
    changeSupport.firePropertyChange(key.toString(), old, value);
  }

  /** A copy of the values and client properties, without the listeners. */
  @Override
  public Presentation clone() {
    Presentation copy = new Presentation();
    copy.text = text;
    copy.description = description;
    copy.icon = icon;
    copy.enabled = enabled;
    copy.visible = visible;
    copy.clientProperties.putAll(clientProperties);
    return copy;
  }
}
