// Stand-in for the host IDE's message dialogs: none is shown, each answers the button a caller preset (Cancel until one is).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class Messages {
  public static final int OK = 0;
  public static final int CANCEL = 2;

  private static volatile int answer = CANCEL;

  /** Presets the button the next dialogs answer with, as the user would click it. */
  public static void setAnswer(int button) {
    answer = button;
  }

  public static Icon getWarningIcon() {
    return UIManager.getIcon("OptionPane.warningIcon");
  }

  public static int showOkCancelDialog(Project project, String message, String title, String okText, String cancelText, Icon icon) {
    return answer;
  }
}
