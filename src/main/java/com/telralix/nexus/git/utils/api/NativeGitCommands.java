/*
 * Each constant holds a fixed list of git arguments, wrapped once in an unmodifiable list that
 * getCommands hands to callers.
 */
package com.telralix.nexus.git.utils.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Git calls with their arguments.
 */
public enum NativeGitCommands
{
  VERSION("--version"),
  EXEC_PATH("--exec-path");

  private final List<String> commands;

  NativeGitCommands(final String... commands) {
    this.commands = Collections.unmodifiableList(Arrays.asList(commands));
  }

  public List<String> getCommands() {
    return commands;
  }
}
