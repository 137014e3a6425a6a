// Stand-in for the host IDE's editor: a document shown in lines of fixed height and characters of fixed width, without folding.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.util.UserDataHolderBase;
import java.awt.Point;

public class EditorImpl extends UserDataHolderBase implements Editor {
  public static final int LINE_HEIGHT = 16;
  public static final int CHAR_WIDTH = 8;
  private final Document document;
  private final EditorComponentImpl contentComponent = new EditorComponentImpl(this);

  public EditorImpl(Document document) {
    this.document = document;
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
