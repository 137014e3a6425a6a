// Stand-in for the host IDE's editor: a document of a file shown in lines of fixed height and characters of fixed width, without folding.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.BorderLayout;
import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EditorImpl extends UserDataHolderBase implements Editor {
  public static final int LINE_HEIGHT = 16;
  public static final int CHAR_WIDTH = 8;
  private final Document document;
  private final VirtualFile file;
  private final EditorKind kind;
  private final EditorComponentImpl contentComponent = new EditorComponentImpl(this);
  private final JScrollPane scrollPane = new JScrollPane(contentComponent);
  private final JPanel component = new JPanel(new BorderLayout());
  private final CaretModel caretModel = new CaretModel();
  private final SelectionModel selectionModel = new SelectionModel();
  private volatile boolean disposed;
  private volatile boolean paintingSuppressed;

  public EditorImpl(Document document) {
    this(document, null);
  }

  public EditorImpl(Document document, VirtualFile file) {
    this(document, file, EditorKind.MAIN_EDITOR);
  }

  public EditorImpl(Document document, VirtualFile file, EditorKind kind) {
    this.document = document;
    this.file = file;
    this.kind = kind;
    component.add(scrollPane);
  }

  public EditorKind getEditorKind() {
    return kind;
  }

  /** The editor's outer component: a panel around the scroll pane that shows the content component. */
  @Override
  public JComponent getComponent() {
    return component;
  }

  public JScrollPane getScrollPane() {
    return scrollPane;
  }

  public CaretModel getCaretModel() {
    return caretModel;
  }

  public SelectionModel getSelectionModel() {
    return selectionModel;
  }

  public void suppressPainting(boolean suppress) {
    paintingSuppressed = suppress;
  }

  public boolean isPaintingSuppressed() {
    return paintingSuppressed;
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
    // This stub copies line and column unchanged, while IntelliJ's editor maps visual positions
    // through folding and soft wraps.
    return new LogicalPosition(visiblePos.getLine(), visiblePos.getColumn(), visiblePos.getLeansRight());
  }

  @Override
  public LogicalPosition xyToLogicalPosition(Point p) {
    return new LogicalPosition(Math.max(0, p.y / LINE_HEIGHT), Math.max(0, p.x / CHAR_WIDTH));
  }
}
