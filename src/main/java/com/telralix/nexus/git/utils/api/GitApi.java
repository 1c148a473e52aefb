package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import zz.org.apache.commons.lang3.Validate;

/**
 * Git operations on a local clone of one remote repository.
 */
public interface GitApi
{
  /**
   * Full 40-character hash only; an abbreviated one such as a1b2c3d fails, and both upper and
   * lower case hex pass.
   */
  Pattern COMMIT_HASH_PATTERN = Pattern.compile("[0-9a-fA-F]{40}");

  /**
   * Clones the branch into an empty target directory or, where the target already holds a clone
   * of the repository, cleans it, fetches and hard-resets it to the remote branch.
   *
   * @return the commit HEAD points to afterwards
   */
  String cloneOrPullRepository(File target, String branch) throws GitException;

  /**
   * As {@link #cloneOrPullRepository(File, String)}, then checks out the given commit.
   *
   * @return the commit hash
   */
  String cloneOrPullRepository(File target, String branch, String commitHash) throws GitException;

  /**
   * Creates a new branch at HEAD of the clone in target and checks it out.
   *
   * @return the commit the branch points to
   */
  String branch(File target, String branchName) throws GitException;

  /**
   * Commits all modified and deleted tracked files of the clone in target.
   *
   * @return the new commit
   */
  String commit(File target, String username, String email, String message) throws GitException;

  /**
   * The newest commit that the two remote branches share, or null where they share none.
   */
  String getCommonAncestorCommit(File target, String branchOne, String branchTwo) throws GitException;

  /**
   * Pushes the current branch of the clone in target to its remote.
   *
   * @return the commit HEAD points to
   */
  String push(File target) throws GitException;

  /**
   * The head commit of each branch of the repository at the URL, by branch name.
   */
  Map<String, String> getHeadCommitsForAllBranches(String repositoryUrl) throws GitException;

  /**
   * True when the directory has no entry.
   */
  default boolean isDirEmpty(final Path directory) throws IOException {
    // Reading a single entry is enough to decide; a directory that doesn't exist throws rather
    // than counting as empty.
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
      return !entries.iterator().hasNext();
    }
  }

  /**
   * @throws IllegalArgumentException unless the target is an existing directory
   */
  default void validateTarget(final File target) {
    // Null is tested first so isDirectory is never called on it; %s shows the rejected target,
    // null included.
    Validate.isTrue(target != null && target.isDirectory(), "Target must be an existing directory: %s", target);
  }

  /**
   * @throws IllegalArgumentException with the message unless the hash is a full 40-character
   *                                  hexadecimal commit id
   */
  default void enforceCommitHash(final String commitHash, final String message) {
    // A null hash fails validation with the given message instead of throwing
    // NullPointerException.
    Validate.isTrue(commitHash != null && COMMIT_HASH_PATTERN.matcher(commitHash).matches(), message);
  }
}
