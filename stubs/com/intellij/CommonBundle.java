// Stand-in for the host IDE's common texts: the labels of standard buttons.
package com.intellij;

public final class CommonBundle {
  public static String getCancelButtonText() {
    return "Cancel";
  }
}
