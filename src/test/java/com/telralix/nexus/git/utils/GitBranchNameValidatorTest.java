/*
 * Checks that ordinary branch names pass the validator and that malformed ones throw
 * InvalidBranchNameException.
 */
package com.telralix.nexus.git.utils;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GitBranchNameValidatorTest
{
  @Test
  void acceptsOrdinaryNames() {
    for (String name : Arrays.asList("main", "feature/JIRA-1_fix", "release/1.2", "a@b", "x.lock.y")) {
      assertDoesNotThrow(() -> GitBranchNameValidator.validate(name), name);
    }
  }

  @Test
  void refusesUnsafeOrMalformedNames() {
    // Covers null and blank names, shell metacharacters, a leading dash or dot, .lock endings,
    // double dots, control characters and spaces, git's special characters, misplaced slashes, a
    // trailing dot, @{ and a lone @.
    for (String name : Arrays.asList(null, " ", "a;b", "a$(id)", "a|b", "a`b`", "-f", ".hidden", "a/.b",
        "a.lock", "a.lock/b", "a..b", "a\tb", "a\u007fb", "a b", "a~1", "a^", "a:b", "a?", "a*", "a[b", "a\\b",
        "/a", "a/", "a//b", "a.", "a@{1}", "@")) {
      assertThrows(InvalidBranchNameException.class, () -> GitBranchNameValidator.validate(name), name);
    }
  }
}
