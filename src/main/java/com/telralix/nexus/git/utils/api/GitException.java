/*
 * Checked exception for a failed git operation, with a message and optionally its cause.
 */
package com.telralix.nexus.git.utils.api;

/**
 * A git operation that failed.
 */
public class GitException
    extends Exception
{
  public GitException(final String message) {
    super(message);
  }

  public GitException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
