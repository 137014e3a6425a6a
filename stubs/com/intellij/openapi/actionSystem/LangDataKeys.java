// Stand-in for the host IDE's language data keys.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiElement;

public class LangDataKeys {
  /**
   * The IDE names this key psi.Element and MODULE_CONTEXT context.Module, so lookups by those
   * strings miss here.
   */
  public static final DataKey<PsiElement> PSI_ELEMENT = DataKey.create("PSI_ELEMENT");
  public static final DataKey<PsiElement[]> PSI_ELEMENT_ARRAY = DataKey.create("PSI_ELEMENT_ARRAY");
  public static final DataKey<PsiElement> PASTE_TARGET_PSI_ELEMENT = DataKey.create("PASTE_TARGET_PSI_ELEMENT");
  public static final DataKey<Module> MODULE_CONTEXT = DataKey.create("MODULE_CONTEXT");
  public static final DataKey<Module[]> MODULE_CONTEXT_ARRAY = DataKey.create("MODULE_CONTEXT_ARRAY");
  public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDE_VIEW");
}
