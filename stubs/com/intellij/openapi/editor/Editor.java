// Stand-in for the host IDE's editor: a view of a document, with user data.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;

public interface Editor extends UserDataHolder {
}
