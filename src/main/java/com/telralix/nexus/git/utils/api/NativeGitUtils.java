package com.telralix.nexus.git.utils.api;

import java.util.List;

/**
 * Calls to the git installed on the machine.
 */
public interface NativeGitUtils
{
  /**
   * Whether the git executable (the OS default where it is null or blank) answers within the
   * timeout.
   */
  boolean isNativeGitAvailable(int processTimeoutSeconds, String gitExecutable);

  /**
   * The command that runs the git executable (the OS default where it is null) with the arguments.
   */
  List<String> createCommandList(String gitExecutable, List<String> args);

  /**
   * The empty e-mail address as it must be written in a command on the OS.
   */
  String getOSSpecificDefaultEmail(boolean isWindows);
}
