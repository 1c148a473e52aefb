package com.telralix.nexus.git.utils.common;

import java.io.File;
import java.io.IOException;

import zz.org.eclipse.jgit.errors.RepositoryNotFoundException;
import zz.org.eclipse.jgit.lib.Repository;
import zz.org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Base for components that read a local git repository through JGit.
 */
public abstract class BaseJGitFinder
{
  /**
   * Opens the existing repository found at or above the path, or above the current directory
   * when the path is null; the caller closes it.
   */
  protected Repository getJGitRepository(final String path) throws IOException {
    // Made absolute so the upward search has parent directories to walk from a relative path.
    File start = new File(path == null ? "." : path).getAbsoluteFile();
    FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(start);
    if (builder.getGitDir() == null) {
      throw new RepositoryNotFoundException(start);
    }
    // With mustExist set, build fails instead of opening a repository that is not there.
    return builder.setMustExist(true).build();
  }
}
