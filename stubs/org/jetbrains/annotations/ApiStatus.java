// Stand-in for the annotations that mark the status of an API.
package org.jetbrains.annotations;

public final class ApiStatus {
  public @interface Experimental {
  }
}
