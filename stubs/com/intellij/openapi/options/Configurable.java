// Stand-in for the host IDE's named settings page, the pages that plug-ins register, and pages with a top component.
package com.intellij.openapi.options;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.awt.Component;

public interface Configurable extends UnnamedConfigurable {
  ExtensionPointName<Configurable> APPLICATION_CONFIGURABLE = new ExtensionPointName<>("com.intellij.applicationConfigurable");
  ExtensionPointName<Configurable> PROJECT_CONFIGURABLE = new ExtensionPointName<>("com.intellij.projectConfigurable");

  String getDisplayName();

  /** A page that shows a component above its content. */
  interface TopComponentProvider {
    Component getCenterComponent(TopComponentController controller);
  }

  /** Lets a top component set a component on its left and show progress. */
  interface TopComponentController {
    void setLeftComponent(Component component);

    void showProgress(boolean start);
  }
}
