package com.telralix.nexus.git.utils.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.lang3.StringUtils;
import zz.org.zeroturnaround.exec.InvalidExitValueException;
import zz.org.zeroturnaround.exec.ProcessExecutor;
import zz.org.zeroturnaround.exec.ProcessResult;

/**
 * Methods for working with native git (the one installed on the OS) by defining shell to the {@link ProcessExecutor}.
 * On Windows the command is run through {@code cmd.exe /c}, elsewhere through {@code /bin/sh -c}.
 */
public class WithShellNativeGitUtils implements NativeGitUtils {
  private static final Logger log = LoggerFactory.getLogger(WithShellNativeGitUtils.class);

  private static final List<String> WINDOWS_SHELL = Arrays.asList("cmd.exe", "/c");

  private static final List<String> LINUX_SHELL = Arrays.asList("/bin/sh", "-c");

  private static final GitExecutableUtils gitExecutableUtils = new GitExecutableUtils();

  @Override
  public boolean isNativeGitAvailable(final int processTimeoutSeconds, final String gitExecutable) {
    try {
      String adjustedGitExecutable = gitExecutableUtils.validateGitExecutable(gitExecutable);
      exec(processTimeoutSeconds, adjustedGitExecutable, NativeGitCommands.VERSION.getCommands());

      // Exec path lookup only logs; it catches its own failures, so a successful version check
      // returns true regardless.
      logExecPath(processTimeoutSeconds, adjustedGitExecutable);
      return true;
    }
    catch (IllegalArgumentException e) {
      log.error("Invalid git executable: " + e.getMessage());
      return false;
    }
    catch (InvalidExitValueException e) {
      log.debug("Check for native git failed: " + e.getMessage());
      return false;
    }
    catch (Exception e) {
      log.warn("Unable to determine if native git is available", e);
      return false;
    }
  }

  @Override
  public List<String> createCommandList(String gitExecutable, List<String> args) {
    if (gitExecutable == null) {
      gitExecutable = GitExecutableUtils.getDefaultGitForOS();
    }

    // On Windows the joined command gets one extra pair of outer double quotes; elsewhere prefix
    // and suffix are empty. Example: "git" with args ["log", "-n 1"] on Linux gives ["/bin/sh",
    // "-c", "git log \"-n 1\""].
    StringJoiner joiner = new StringJoiner(" ", wrap(), wrap());

    joiner.add(wrapQuotesIfNeeded(gitExecutable));
    for (String arg : args) {
      joiner.add(wrapQuotesIfNeeded(arg));
    }

    // The shell receives the whole git command as one string after -c or /c, so per-token quoting
    // is what keeps a spaced value together as one argument.
    List<String> commandParts = new ArrayList<>(OSUtils.isOSWindows() ? WINDOWS_SHELL : LINUX_SHELL);
    commandParts.add(joiner.toString());

    return commandParts;
  }

  @Override
  public String getOSSpecificDefaultEmail(boolean isWindows) {
    // In cmd.exe the angle brackets are escaped with ^, and other shells get the value in double
    // quotes, so neither shell reads < or > as redirection.
    return isWindows ? "^<^>" : "\"<>\"";
  }

  private void logExecPath(final int processTimeout, final String gitExecutable) {
    try {
      // determine the exec path for git
      exec(processTimeout, gitExecutable, NativeGitCommands.EXEC_PATH.getCommands());
    }
    catch (InvalidExitValueException e) {
      log.error("Unexpected exit value ascertaining git exec path", e);
    }
    catch (IOException | InterruptedException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }

      log.error("Unable to determine exec path of git", e);
    }
  }

  private void exec(
      final int processTimeout,
      final String gitExecutable,
      final List<String> args)
      throws IOException, InterruptedException, TimeoutException
  {
    List<String> command = createCommandList(gitExecutable, args);
    // A nonzero exit raises InvalidExitValueException, and exceeding the timeout raises
    // TimeoutException.
    final ProcessResult result = new ProcessExecutor()
        .command(command)
        .timeout(processTimeout, TimeUnit.SECONDS)
        .exitValue(0)
        .readOutput(true)
        .execute();

    log.debug("output of '{}': {}", String.join(" ", command), result.outputUTF8().trim());
  }

  /**
   * Checks for whitespaces and wraps the passed in value with double quotes if it contains any whitespaces. A value
   * that is already wrapped with double quotes is returned as is.
   * <p>
   * Null or blank strings are ignored.
   * @throws IllegalArgumentException if {@code value} contains double quotes without being wrapped in them
   */
  private String wrapQuotesIfNeeded(String value) {
    // Null and blank values pass through unchanged, without quoting or the double-quote check.
    if (StringUtils.isBlank(value)) {
      return value;
    }
    else if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) { // already wrapped with quotes, return value as is
      return value;
    }
    else if (value.contains("\"")) {
      throw new IllegalArgumentException("Command and arguments cannot contain double quotes: " + value);
    }
    else if (value.contains(" ")) {
      return '"' + value + '"';
    }
    return value;
  }

  private String wrap() {
    return OSUtils.isOSWindows() ? "\"" : "";
  }
}
