package com.telralix.nexus.git.utils;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * Validates a git branch name for prohibited characters and sequences to protect against code injection.
 *
 */
public class GitBranchNameValidator {
  /**
   * Ensure that the branch name isn't malicious or malformed.
   * @throws InvalidBranchNameException If the branch name is malicious or malformed
   * @param branchName The Git branch name to validate.
   */
  public static void validate(final String branchName) throws InvalidBranchNameException {
    // Check for null or empty
    if (StringUtils.isBlank(branchName)) {
      // Whitespace-only names count as blank, so "  " is refused here rather than by the space
      // rule below.
      throw new InvalidBranchNameException("The branch name cannot be null or empty.");
    }
    
    // Check Invalid chars anywhere (including beginning) - code injection protection
    checkInvalidCharAnywhere(branchName, "'\";$%<>|&`#!", "To protect against code injection attacks, the branch name should not contain '%c'.");
    // A name starting with '-' could be read as a command-line option when passed to a git
    // command.
    if (branchName.startsWith("-")) {
      throw new InvalidBranchNameException("To protect against code injection attacks, the branch name should not start with '-'.");
    }
    
    // Doesn't begin or contain any slash-separated component begins with a dot .
    if (branchName.startsWith(".") || branchName.contains("/.")) {
      throw new InvalidBranchNameException("The branch name is invalid: no slash-separated component can begin with a dot.");
    }
    
    // Not whole component is literally the name .lock or end with .lock
    if ((!branchName.equals(".lock") && branchName.endsWith(".lock")) || branchName.contains(".lock/")) {
      throw new InvalidBranchNameException("The branch name is invalid: no slash-separated component can end with the sequence .lock.");
    }
    
    // Cannot contain two consecutive dots ..
    if (branchName.contains("..")) {
      throw new InvalidBranchNameException("The branch name is invalid: cannot have two consecutive dots .. anywhere.");
    }
    
    
    // ASCII control characters < 32 and DELETE (127).
    for(char i = 0; i < 32; i++) {
      int pos;
      if ((pos = branchName.indexOf(i)) >= 0) {
        throw new InvalidBranchNameException(String.format("The branch name is invalid: contains ASCII control character at position %d.", pos));
      }
    }
    int pos;
    if ((pos = branchName.indexOf(127)) >= 0) {
      throw new InvalidBranchNameException(String.format("The branch name is invalid: contains ASCII control character at position %d.", pos));
    }
    
    // Space, :, *, [, ?, ^, ~ and backslash anywhere
    checkInvalidCharAnywhere(branchName, " ~^:?*[\\", "The branch name is invalid: cannot contain '%c' anywhere.");
    
    // Cannot begin or end with a slash, or contain multiple consecutive slashes
    if (branchName.startsWith("/")) {
      throw new InvalidBranchNameException("The branch name is invalid: cannot begin with a slash.");
    }
    if (branchName.endsWith("/")) {
      throw new InvalidBranchNameException("The branch name is invalid: cannot end with a slash.");
    }
    if (branchName.contains("//")) {
      throw new InvalidBranchNameException("The branch name is invalid: cannot contain consecutive slashes.");
    }
    
    // Cannot end with a dot .
    if (branchName.endsWith(".")) {
      throw new InvalidBranchNameException("The branch name is invalid: cannot end with a dot.");
    }
    
    // Cannot contain a sequence @{
    if (branchName.contains("@{")) {
      throw new InvalidBranchNameException("The branch name is invalid: cannot contain '@{'.");
    }
    
    // Cannot be the single character @
    if (branchName.equals("@")) {
      // Only the exact name "@" is refused here; "a@b" is allowed, while "@{" anywhere was already
      // refused above.
      throw new InvalidBranchNameException("The branch name is invalid: cannot be the single character '@'.");
    }
  }
  
  /**
   * Rejects on the first character of invalidChars that occurs anywhere in branchName. The message
   * must hold exactly one %c, which is filled with the offending character.
   */
  private static void checkInvalidCharAnywhere(String branchName, String invalidChars, String message) throws InvalidBranchNameException {
    for (int i = 0; i < invalidChars.length(); i++) {
      char invalidChar = invalidChars.charAt(i);
      if (branchName.indexOf(invalidChar) >= 0) {
        throw new InvalidBranchNameException(String.format(message, invalidChar));
      }
    }
  }
}
