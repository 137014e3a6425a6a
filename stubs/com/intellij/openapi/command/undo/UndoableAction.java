// Stand-in for the host IDE's undoable action: a change that can be undone and redone, with the documents it touches.
package com.intellij.openapi.command.undo;

public interface UndoableAction {
  void undo();

  void redo();

  DocumentReference[] getAffectedDocuments();

  boolean isGlobal();
}
