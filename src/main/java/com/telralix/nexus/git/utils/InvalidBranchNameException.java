package com.telralix.nexus.git.utils;

import com.telralix.nexus.git.utils.api.GitException;

/**
 * A branch name that {@link GitBranchNameValidator} refuses.
 */
public class InvalidBranchNameException
    extends GitException
{
  /**
   * Carries a message only, no cause.
   */
  public InvalidBranchNameException(final String message) {
    super(message);
  }
}
