// Stand-in for the host IDE's updater of a list component's items in the background.
package com.intellij.openapi.ui;

public interface GenericListComponentUpdater<T> {
}
