// Stand-in for the host IDE's action group that keeps a list of children.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> children = new ArrayList<>();

  public DefaultActionGroup(AnAction... actions) {
    addAll(actions);
  }

  public void add(AnAction action) {
    children.add(action);
  }

  public void addAll(AnAction... actions) {
    children.addAll(Arrays.asList(actions));
  }

  public void removeAll() {
    children.clear();
  }

  @Override
  public AnAction[] getChildren(AnActionEvent e) {
    return children.toArray(new AnAction[0]);
  }
}
