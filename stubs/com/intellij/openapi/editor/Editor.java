// Stand-in for the host IDE's editor: a document shown for a file, with user data.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

public interface Editor extends UserDataHolder {
  Document getDocument();

  VirtualFile getVirtualFile();

  boolean isDisposed();
}
