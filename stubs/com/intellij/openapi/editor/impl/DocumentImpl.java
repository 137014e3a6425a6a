// Stand-in for the host IDE's document implementation over a string builder.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.UserDataHolderBase;

public class DocumentImpl extends UserDataHolderBase implements Document {
  private final StringBuilder text;
  private boolean readOnly;

  public DocumentImpl(CharSequence text) {
    this(text, false);
  }

  public DocumentImpl(CharSequence text, boolean acceptSlashR) {
    // Without acceptSlashR this stub strips each \r; IntelliJ's DocumentImpl rejects such text
    // instead of changing it.
    this.text = new StringBuilder(acceptSlashR ? text : text.toString().replace("\r", ""));
  }

  @Override
  public String getText() {
    return text.toString();
  }

  @Override
  public int getTextLength() {
    return text.length();
  }

  @Override
  public int getLineCount() {
    int count = 1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') count++;
    }
    return count;
  }

  @Override
  public int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    int offset = 0;
    for (int current = 0; current < line; current++) {
      offset = text.indexOf("\n", offset) + 1;
    }
    return offset;
  }

  @Override
  public int getLineEndOffset(int line) {
    int end = text.indexOf("\n", getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }

  @Override
  public void insertString(int offset, CharSequence s) {
    // Only the read-only flag is checked here; IntelliJ also requires a write action and notifies
    // document listeners.
    checkWritable();
    text.insert(offset, s);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    checkWritable();
    text.delete(startOffset, endOffset);
  }

  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    checkWritable();
    text.replace(startOffset, endOffset, s.toString());
  }

  @Override
  public void setText(CharSequence s) {
    replaceString(0, text.length(), s);
  }

  @Override
  public boolean isWritable() {
    return !readOnly;
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  private void checkWritable() {
    if (readOnly) throw new IllegalStateException("The document is read-only");
  }
}
