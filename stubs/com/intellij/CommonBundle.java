// Stand-in for the host IDE's common texts: the labels of standard buttons, the settings title.
package com.intellij;

public final class CommonBundle {
  public static String getCancelButtonText() {
    return "Cancel";
  }

  public static String settingsTitle() {
    return "Settings";
  }
}
