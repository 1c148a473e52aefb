package com.telralix.nexus.git.utils.api;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * Checks the git executable a caller names.
 */
public class GitExecutableUtils
{
  /**
   * The OS default for a null or blank value; otherwise the value as given, when its file name is
   * git or git.exe.
   *
   * @throws IllegalArgumentException for any other file name
   */
  public String validateGitExecutable(final String gitExecutable) {
    if (StringUtils.isBlank(gitExecutable)) {
      return getDefaultGitForOS();
    }
    String fileName = gitExecutable;
    // Drops one pair of surrounding double quotes before the file name is taken.
    if (fileName.length() >= 2 && fileName.startsWith("\"") && fileName.endsWith("\"")) {
      fileName = fileName.substring(1, fileName.length() - 1);
    }
    // Either separator counts. With neither, -1 + 1 keeps the whole string, so "/usr/bin/git"
    // gives "git" and "git" stays "git".
    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    if (!"git".equals(fileName) && !"git.exe".equals(fileName)) {
      throw new IllegalArgumentException("Not a git executable: " + gitExecutable);
    }
    return gitExecutable;
  }

  public static String getDefaultGitForOS() {
    return OSUtils.isOSWindows() ? "git.exe" : "git";
  }
}
