/*
 * Runs the same checks on both NativeGitUtils variants, one that hands the command to /bin/sh -c
 * and one that runs git directly. The tests need git on the PATH and /bin/ls on disk.
 */
package com.telralix.nexus.git.utils.api;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeGitUtilsTest
{
  private final List<NativeGitUtils> utils = Arrays.asList(new WithShellNativeGitUtils(), new WithoutShellNativeGitUtils());

  @Test
  void theMachinesGitIsAvailableAndABadExecutableIsNot() {
    for (NativeGitUtils util : utils) {
      // A null executable falls back to the default git on the PATH, which must answer within the
      // timeout.
      assertTrue(util.isNativeGitAvailable(30, null));
      // An existing program that is not git, and a path that does not exist, must both count as
      // unavailable.
      assertFalse(util.isNativeGitAvailable(30, "/bin/ls"));
      assertFalse(util.isNativeGitAvailable(30, "/no/such/dir/git"));
    }
  }

  @Test
  void commandListsQuoteForTheShellAndRefuseDoubleQuotes() {
    List<String> args = Arrays.asList("commit", "-m", "two words");

    // The shell variant joins everything into one string, so the argument with a space is wrapped
    // in double quotes.
    assertEquals(Arrays.asList("/bin/sh", "-c", "git commit -m \"two words\""),
        new WithShellNativeGitUtils().createCommandList(null, args));
    assertEquals(Arrays.asList("git", "commit", "-m", "two words"),
        new WithoutShellNativeGitUtils().createCommandList(null, args));
    for (NativeGitUtils util : utils) {
      // A double quote inside an argument would break that quoting, so both variants refuse it.
      assertThrows(IllegalArgumentException.class,
          () -> util.createCommandList("git", Arrays.asList("commit", "-m", "say \"hi")));
    }
  }

  @Test
  void gitExecutableMustBeNamedGit() {
    GitExecutableUtils executableUtils = new GitExecutableUtils();

    // A blank executable falls back to plain "git".
    assertEquals("git", executableUtils.validateGitExecutable(" "));
    // A quoted path with spaces that ends in git.exe is accepted and returned unchanged, quotes
    // included.
    assertEquals("\"C:\\Program Files\\Git\\bin\\git.exe\"",
        executableUtils.validateGitExecutable("\"C:\\Program Files\\Git\\bin\\git.exe\""));
    assertThrows(IllegalArgumentException.class, () -> executableUtils.validateGitExecutable("/usr/bin/gitk"));
  }
}
