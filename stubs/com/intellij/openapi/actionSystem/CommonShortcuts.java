// Stand-in for the host IDE's common shortcuts: the key strokes of Enter and of moving up and down.
package com.intellij.openapi.actionSystem;

import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

public final class CommonShortcuts {
  public static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

  public static KeyStroke getMoveUp() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
  }

  public static KeyStroke getMoveDown() {
    return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
  }
}
