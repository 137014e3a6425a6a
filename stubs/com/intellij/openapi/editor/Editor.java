// Stand-in for the host IDE's text editor: its document and file, its components, positions in it and user data.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.Point;
import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
  Document getDocument();

  VirtualFile getVirtualFile();

  boolean isDisposed();

  JComponent getContentComponent();

  JComponent getComponent();

  LogicalPosition visualToLogicalPosition(VisualPosition visiblePos);

  LogicalPosition xyToLogicalPosition(Point p);
}
