// Stand-in for the host IDE's editor: a document of a file shown in lines of fixed height and characters of fixed width, without folding.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.Point;

public class EditorImpl extends UserDataHolderBase implements Editor {
  public static final int LINE_HEIGHT = 16;
  public static final int CHAR_WIDTH = 8;
  private final Document document;
  private final VirtualFile file;
  private final EditorComponentImpl contentComponent = new EditorComponentImpl(this);
  private volatile boolean disposed;

  public EditorImpl(Document document) {
    this(document, null);
  }

  public EditorImpl(Document document, VirtualFile file) {
    this.document = document;
    this.file = file;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return file;
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  public void release() {
    disposed = true;
  }

  @Override
  public Document getDocument() {
    return document;
  }

  @Override
  public EditorComponentImpl getContentComponent() {
    return contentComponent;
  }

  @Override
  public LogicalPosition visualToLogicalPosition(VisualPosition visiblePos) {
    return new LogicalPosition(visiblePos.getLine(), visiblePos.getColumn(), visiblePos.getLeansRight());
  }

  @Override
  public LogicalPosition xyToLogicalPosition(Point p) {
    return new LogicalPosition(Math.max(0, p.y / LINE_HEIGHT), Math.max(0, p.x / CHAR_WIDTH));
  }
}
