// Stand-in for the host IDE's editor component: the Swing component that shows an editor, unless its painting is suppressed.
package com.intellij.openapi.editor.impl;

import java.awt.Graphics;
import javax.swing.JComponent;

public class EditorComponentImpl extends JComponent {
  private final EditorImpl editor;

  public EditorComponentImpl(EditorImpl editor) {
    this.editor = editor;
  }

  public EditorImpl getEditor() {
    return editor;
  }

  @Override
  public void paint(Graphics g) {
    if (!editor.isPaintingSuppressed()) super.paint(g);
  }
}
