/*
 * Reports Windows when os.name starts with Windows; an unset property gives false.
 */
package com.telralix.nexus.git.utils.api;

public final class OSUtils
{
  private OSUtils() {
  }

  public static boolean isOSWindows() {
    return System.getProperty("os.name", "").startsWith("Windows");
  }
}
