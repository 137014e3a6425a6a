// Stand-in for the host IDE's action that does nothing, a placeholder in groups.
package com.intellij.openapi.actionSystem;

public class EmptyAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
