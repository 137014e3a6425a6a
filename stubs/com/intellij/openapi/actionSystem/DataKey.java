// Stand-in for the host IDE's typed data keys.
package com.intellij.openapi.actionSystem;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys are interned by name, so create returns the same key for equal names.
 */
public final class DataKey<T> {
  private static final ConcurrentHashMap<String, DataKey<?>> keys = new ConcurrentHashMap<>();
  private final String name;

  private DataKey(String name) {
    this.name = name;
  }

  @SuppressWarnings("unchecked")
  public static <T> DataKey<T> create(String name) {
    return (DataKey<T>)keys.computeIfAbsent(name, DataKey::new);
  }

  public String getName() {
    return name;
  }

  public boolean is(String dataId) {
    return name.equals(dataId);
  }

  public T getData(DataContext dataContext) {
    return dataContext.getData(this);
  }

  @Override
  public String toString() {
    return name;
  }
}
