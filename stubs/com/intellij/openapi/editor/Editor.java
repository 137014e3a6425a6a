// Stand-in for the host IDE's editor: a document shown for a file.
package com.intellij.openapi.editor;

import com.intellij.openapi.vfs.VirtualFile;

public interface Editor {
  Document getDocument();

  VirtualFile getVirtualFile();

  boolean isDisposed();
}
