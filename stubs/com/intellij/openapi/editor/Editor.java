// Stand-in for the host IDE's text editor: its document, its component, positions in it and user data.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;
import java.awt.Point;
import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
  Document getDocument();

  JComponent getContentComponent();

  LogicalPosition visualToLogicalPosition(VisualPosition visiblePos);

  LogicalPosition xyToLogicalPosition(Point p);
}
