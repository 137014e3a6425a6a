// Stand-in for the host IDE's folders: set by the system properties host.system.path and host.log.path.
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
  public static String getSystemPath() {
    return System.getProperty("host.system.path", Path.of(System.getProperty("user.home"), ".rdserver", "system").toString());
  }

  public static String getLogPath() {
    return System.getProperty("host.log.path", Path.of(getSystemPath(), "log").toString());
  }
}
