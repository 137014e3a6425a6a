// Stand-in for the host IDE's core platform data keys.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.module.Module;
import java.awt.Component;

public class PlatformCoreDataKeys {
  public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
  /**
   * The IDE names this key module, not MODULE.
   */
  public static final DataKey<Module> MODULE = DataKey.create("MODULE");
  public static final DataKey<Object> SELECTED_ITEM = DataKey.create("SELECTED_ITEM");
  public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("SELECTED_ITEMS");
}
