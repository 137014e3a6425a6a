// Stand-in for the host IDE's shortcut providers: an object that has a shortcut of its own.
package com.intellij.openapi.actionSystem;

public interface ShortcutProvider {
  ShortcutSet getShortcut();
}
