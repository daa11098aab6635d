package com.ixsadex.connectors.webdriver;

import org.apache.commons.lang.SystemUtils;

/**
 * Tells which operating system this is.
 */
final class OSUtils {
  private OSUtils() {
  }

  /**
   * @return Whether this is Windows.
   */
  static boolean isWindows() {
    return SystemUtils.IS_OS_WINDOWS;
  }
}
