// Stand-in for the host IDE's copy, cut and paste of the PSI elements selected in a component.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import javax.swing.JComponent;

public class CopyPasteDelegator {
  private final CopyProvider copyProvider = new CopyProvider() {};
  private final CutProvider cutProvider = new CutProvider() {};
  private final PasteProvider pasteProvider = new PasteProvider() {};

  public CopyPasteDelegator(Project project, JComponent component) {
  }

  protected PsiElement[] getSelectedElements(DataContext dataContext) {
    return new PsiElement[0];
  }

  public CopyProvider getCopyProvider() {
    return copyProvider;
  }

  public CutProvider getCutProvider() {
    return cutProvider;
  }

  public PasteProvider getPasteProvider() {
    return pasteProvider;
  }
}
