// Stand-in for the host IDE's message dialogs: none is shown, each answers the button a caller preset (Cancel until one is); messages are kept.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.UIManager;

public final class Messages {
  public static final int OK = 0;
  public static final int CANCEL = 2;

  private static volatile int answer = CANCEL;

  /** The messages shown to the user, newest last. */
  public static final List<String> shownMessages = new CopyOnWriteArrayList<>();

  /** Presets the button the next dialogs answer with, as the user would click it. */
  public static void setAnswer(int button) {
    answer = button;
  }

  public static Icon getWarningIcon() {
    return UIManager.getIcon("OptionPane.warningIcon");
  }

  public static Icon getErrorIcon() {
    return UIManager.getIcon("OptionPane.errorIcon");
  }

  public static void showMessageDialog(Project project, String message, String title, Icon icon) {
    shownMessages.add(message);
  }

  public static int showOkCancelDialog(Project project, String message, String title, String okText, String cancelText, Icon icon) {
    return answer;
  }
}
