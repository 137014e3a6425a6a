// Stand-in for the host IDE's shortcut sets: the key strokes that run an action.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class ShortcutSet {
  private final KeyStroke[] keyStrokes;

  public ShortcutSet(KeyStroke... keyStrokes) {
    this.keyStrokes = keyStrokes;
  }

  public KeyStroke[] getKeyStrokes() {
    return keyStrokes.clone();
  }
}
