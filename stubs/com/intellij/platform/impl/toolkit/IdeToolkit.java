// Stand-in for the host IDE's toolkit for remote clients: the window its clients give the focus to.
package com.intellij.platform.impl.toolkit;

import java.awt.Window;

public final class IdeToolkit {
  private static final IdeToolkit INSTANCE = new IdeToolkit();
  private final KeyboardFocusManagerPeer keyboardFocusManagerPeer = new KeyboardFocusManagerPeer();

  public static IdeToolkit getInstance() {
    return INSTANCE;
  }

  public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() {
    return keyboardFocusManagerPeer;
  }

  public static final class KeyboardFocusManagerPeer {
    private volatile Window currentFocusedWindow;
    private volatile Window lastFocusedWindow;

    public Window getCurrentFocusedWindow() {
      return currentFocusedWindow;
    }

    public Window getLastFocusedWindow() {
      return lastFocusedWindow;
    }

    public void setCurrentFocusedWindow(Window window) {
      currentFocusedWindow = window;
      if (window != null) lastFocusedWindow = window;
    }
  }
}
