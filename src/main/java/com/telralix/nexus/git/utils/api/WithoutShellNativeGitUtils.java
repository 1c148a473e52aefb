package com.telralix.nexus.git.utils.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.zeroturnaround.exec.InvalidExitValueException;
import zz.org.zeroturnaround.exec.ProcessExecutor;
import zz.org.zeroturnaround.exec.ProcessInitException;
import zz.org.zeroturnaround.exec.ProcessResult;

/**
 * Methods for working with native git (the one installed on the OS) that do not use a defined shell of the
 * {@link ProcessExecutor}.
 */
public class WithoutShellNativeGitUtils implements NativeGitUtils {
  private static final Logger log = LoggerFactory.getLogger(WithoutShellNativeGitUtils.class);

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
    catch (ProcessInitException | InvalidExitValueException e) {
      log.debug("Check for native git failed: {}", e.getMessage());
      return false;
    }
    catch (Exception e) {
      log.warn("Unable to determine if native git is available", e);
      return false;
    }
  }

  /**
   * Creates a command list that will be used in constructing a {@link ProcessExecutor}.
   * Each parameter is validated to ensure that it does not contain double quotes, failing when they are detected.
   * Whitespaces do not need to be wrapped in quotes, as the parameters are passed as a list and not parsed by a shell.
   *
   * @param gitExecutable The git executable to use within the {@link ProcessExecutor}
   * @param cmd The parameters that will make up the {@link ProcessExecutor}'s command.
   * @see com.telralix.nexus.git.utils.api.NativeGitUtils#createCommandList(java.lang.String, java.util.List)
   */
  @Override
  public List<String> createCommandList(String gitExecutable, List<String> cmd) {
    if (gitExecutable == null) {
      gitExecutable = GitExecutableUtils.getDefaultGitForOS();
    }

    // Each element is passed to the process as a separate argument, so a value with spaces stays a
    // single argument without quoting.
    List<String> commandParts = new ArrayList<>();
    // A null gitExecutable was replaced above, but a null entry in cmd throws NullPointerException
    // from contains.
    commandParts.add(validateNoDoubleQuotes(gitExecutable));

    for (String arg : cmd) {
      commandParts.add(validateNoDoubleQuotes(arg));
    }

    return commandParts;
  }

  @Override
  public String getOSSpecificDefaultEmail(boolean isWindows) {
    // No shell parses the argument, so the angle brackets need neither escaping nor quoting, and
    // isWindows has no effect.
    return "<>";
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

  private static String validateNoDoubleQuotes(String processArgument) {
    if (processArgument.contains("\"")) {
      // The message omits the offending value.
      throw new IllegalArgumentException("Command and arguments cannot contain double quotes");
    }
    return processArgument;
  }
}
