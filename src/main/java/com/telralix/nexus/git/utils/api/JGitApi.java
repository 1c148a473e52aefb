/*
 * Runs git operations against one remote repository through JGit, signing each network call with a
 * credentials provider built once in the constructor from a token and an optional username. Public
 * methods first validate branch names, then locate the working copy's .git directory through
 * findRepository or findExistingRepository and open a Git handle on it. cloneOrPullRepository
 * either clones into an empty target or, when a repository already exists, checks its origin URL,
 * forces the fetch refspec, cleans, fetches, checks out and hard-resets. Most methods return a
 * commit id as a hex string; IOException and GitAPIException from JGit calls are wrapped in
 * GitException.
 */
package com.telralix.nexus.git.utils.api;

import com.telralix.nexus.git.utils.GitBranchNameValidator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.io.FileUtils;
import zz.org.apache.commons.lang3.StringUtils;
import zz.org.apache.commons.lang3.Validate;
import zz.org.eclipse.jgit.api.Git;
import zz.org.eclipse.jgit.api.ListBranchCommand;
import zz.org.eclipse.jgit.api.ResetCommand;
import zz.org.eclipse.jgit.api.errors.GitAPIException;
import zz.org.eclipse.jgit.lib.Constants;
import zz.org.eclipse.jgit.lib.ObjectId;
import zz.org.eclipse.jgit.lib.Ref;
import zz.org.eclipse.jgit.lib.Repository;
import zz.org.eclipse.jgit.lib.StoredConfig;
import zz.org.eclipse.jgit.revwalk.RevCommit;
import zz.org.eclipse.jgit.revwalk.RevWalk;
import zz.org.eclipse.jgit.revwalk.filter.RevFilter;
import zz.org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import zz.org.eclipse.jgit.transport.CredentialsProvider;
import zz.org.eclipse.jgit.transport.PushResult;
import zz.org.eclipse.jgit.transport.RemoteRefUpdate;
import zz.org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * A JGit implementation of the GitApi interface, which uses a provided Git repository URL and authentication token
 * to do various git commands.
 *
 */
public class JGitApi implements GitApi
{
  private static final Logger log = LoggerFactory.getLogger(JGitApi.class);

  /**
   * Passed to the clone command's setTimeout, which JGit reads in seconds; the shorter
   * constructors use 300.
   */
  private final int timeout;

  /**
   * Used for cloning and compared verbatim against origin's configured URL before an existing
   * checkout is reused.
   */
  private final String repositoryUrl;

  /**
   * Shared by clone, fetch, push and ls-remote; it is built once, so changing the token means
   * building a new JGitApi.
   */
  private final CredentialsProvider credentialsProvider;

  /**
   * User name sent together with the token when no username is given (OAuth token authentication).
   */
  static final String OAUTH2_USER = "oauth2";

  public JGitApi(final int timeout, final String repositoryUrl, final String token, final String username) {
    this.timeout = timeout;
    this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");
    // The token is required even when a username is given, because it always becomes the password
    // half of the credentials.
    Validate.notEmpty(token, "Token is required");
    
    // A blank username such as "" counts as absent here, so it falls back to the oauth2 user
    // rather than sending an empty name.
    if (StringUtils.isNotEmpty(username)) {
      log.debug( "Username '{}' was detected, using username/password authentication for {}", username, repositoryUrl);
      this.credentialsProvider = new UsernamePasswordCredentialsProvider(username, token);
    }
    else {
      log.debug( "No username was detected, using OAuth token authentication for {}", repositoryUrl);
      this.credentialsProvider = new UsernamePasswordCredentialsProvider(OAUTH2_USER, token);
    }

    log.debug("Created JGitApi for repository '{}'.", repositoryUrl);
  }

  public JGitApi(final String repositoryUrl, final String token, final String username) {
    this(300, repositoryUrl, token, username);
  }

  public JGitApi(final String repositoryUrl, final String token) {
    this(300, repositoryUrl, token, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    // Only the branch name is checked here; the commit-hash overload also runs enforceCommitHash
    // before any directory work.
    GitBranchNameValidator.validate(branch);

    return internalCloneOrPullRepository(target, branch, null);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String cloneOrPullRepository(final File target, final String branch, final String commitHash)
      throws GitException {
    GitBranchNameValidator.validate(branch);
    enforceCommitHash(commitHash, "Invalid commit hash provided");

    return internalCloneOrPullRepository(target, branch, commitHash);
  }
  
  private String internalCloneOrPullRepository(final File target, final String branch, final String commitHash) throws GitException {
    validateTarget(target);
    Validate.notEmpty(branch, "Branch is required");

    // try-with-resources closes the found Repository before cloneRepo runs; a null resource is
    // allowed and simply skipped on close.
    try (Repository existingRepository = findRepository(target)) {
      if (existingRepository != null) {
        return cleanResetAndPull(existingRepository, branch, commitHash);
      }
    }

    // Reached when .git is absent or findRepository failed to open it; in the failure case the
    // target has just been emptied, so the emptiness check in cloneRepo passes.
    return cloneRepo(target, branch, commitHash);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String branch(final File target, final String branchName) throws GitException {
    GitBranchNameValidator.validate(branchName);
    
    // findExistingRepository throws IllegalStateException rather than GitException when no .git
    // directory exists, so callers see an unchecked error.
    try (Repository repository = findExistingRepository(target)) {
      try (Git git = Git.open(repository.getDirectory())) {
        // A name clash, local or listed by branchExists, is rejected before checkout so
        // setCreateBranch(true) is never asked to overwrite.
        if (branchExists(branchName, git)) {
          throw new GitException("Branch already exists: " + branchName);
        }
        
        // The new branch starts at the current HEAD and becomes the checked-out branch; the
        // returned id is that starting commit.
        Ref ref = git.checkout().setName(branchName).setCreateBranch(true).call();
        return ref.getObjectId().name();
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed to create branch: " + branchName, e);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String commit(final File target, final String username, String email, final String message) throws GitException {
    if (Objects.equals("", email)) {
      email = "<>"; // JGit doesn't allow empty emails
    }
    try ( Repository repository = findExistingRepository(target) ) {
      try (Git git = Git.open(repository.getDirectory())) {
        RevCommit commit = git.commit()
            // This is how 'git commit -a' works: "Tell the command to automatically stage files that have been 
            // modified and deleted, but new files you have not told Git about are not affected."
            .setAll(true)
            .setAllowEmpty(false) // Don't create an empty commit if nothing changed
            .setAuthor(username, email)
            .setCommitter(username, email)
            .setSign(false)
            .setMessage(message)
            .call();
        
        // The hex id of the new commit; with setAllowEmpty(false) a commit with no changes makes
        // JGit throw, which ends up as a GitException.
        return commit.name();
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed commit", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCommonAncestorCommit(final File target, final String branchOne, final String branchTwo) throws GitException {
    GitBranchNameValidator.validate(branchOne);
    GitBranchNameValidator.validate(branchTwo);
    try (
      final Repository repository = findExistingRepository(target);
    ) {
      // The finally block below closes the walk even when a branch is missing and a GitException
      // leaves early.
      final RevWalk revWalk = new RevWalk(repository);
      try {
        revWalk.reset();

        // Only remote-tracking refs are resolved, so a branch that exists only locally is not
        // found here and gives a GitException.
        ObjectId branchOneId = repository.resolve("refs/remotes/origin/" + branchOne);
        if (branchOneId == null) {
          throw new GitException("Remote branch not found: origin/" + branchOne);
        }
        RevCommit branchOneHeadCommit = revWalk.parseCommit(branchOneId);
        ObjectId branchTwoId = repository.resolve("refs/remotes/origin/" + branchTwo);
        if (branchTwoId == null) {
          throw new GitException("Remote branch not found: origin/" + branchTwo);
        }
        RevCommit branchTwoHeadCommit = revWalk.parseCommit(branchTwoId);

        // MERGE_BASE makes the walk yield common ancestors of the two start points instead of
        // every reachable commit; exactly two starts are marked.
        revWalk.setRevFilter(RevFilter.MERGE_BASE);
        revWalk.markStart(branchOneHeadCommit);
        revWalk.markStart(branchTwoHeadCommit);

        RevCommit ancestorCommit = revWalk.next();

        // A null result means the two branches share no history, so callers must handle null.
        return ancestorCommit == null ? null : ancestorCommit.name();
      }
      finally {
        if (revWalk != null) {
          revWalk.close();
        }
      }
    }
    catch (final IOException e) {
      throw new GitException("Failed to get common ancestor commit because: " + e.getMessage(), e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String push(final File target) throws GitException {
    try (Repository repository = findExistingRepository(target)) {
      try (Git git = Git.open(repository.getDirectory())) {
        // The push uses the repository's configured default remote and refspecs; only credentials
        // are set here.
        Iterable<PushResult> pushResults = git.push().setCredentialsProvider(credentialsProvider).call();
        for (PushResult pushResult : pushResults) {
          for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
            RemoteRefUpdate.Status status = update.getStatus();
            // Any status other than OK or UP_TO_DATE, such as a rejected non-fast-forward, throws
            // on the first such update.
            if (!(RemoteRefUpdate.Status.OK.equals(status) || RemoteRefUpdate.Status.UP_TO_DATE.equals(status))) {
              throw new GitException("Failed to push with status: " + status);
            }
          }
        }

        // Returns the local HEAD commit, which after a successful push is also what the remote
        // branch points to.
        return git.getRepository().findRef(Constants.HEAD).getObjectId().name();
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed push", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, String> getHeadCommitsForAllBranches(final String repositoryUrl) throws GitException {
    try {
      // The repositoryUrl parameter shadows the field, so ls-remote queries the passed URL while
      // still authenticating with the constructor's credentials.
      Map<String, Ref> refMap = Git.lsRemoteRepository()
          .setRemote(repositoryUrl)
          .setCredentialsProvider(credentialsProvider)
          .setHeads(true)
          .callAsMap();

      Map<String, String> result = new HashMap<>();
      // Removes the "refs/heads/" prefix, e.g. "refs/heads/main" becomes "main". This
      // relies on setHeads(true) so that every key carries that prefix.
      refMap.forEach((k,v) -> result.put(k.substring(Constants.R_HEADS.length()), v.getObjectId().getName()));
      return result;
    }
    catch (GitAPIException e) {
      throw new GitException("Failed to get head commits for all branches", e);
    }
  }

  private String cloneRepo(final File target, final String branch, final String commitHash) throws GitException {
    // A clone needs an empty target; an unreadable directory also lands here, because isDirEmpty
    // returns false on IOException.
    if (!isDirEmpty(target.toPath())) {
      throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
    }

    // clone repository
    try (Git git = Git.cloneRepository()
        .setURI(repositoryUrl)
        .setCredentialsProvider(credentialsProvider)
        .setBranch(branch)
        .setCloneAllBranches(true)
        .setDirectory(target)
        .setTimeout(timeout)
        .call())
    {
      // With a commit hash the clone first checks out the branch, then a second Git handle
      // detaches HEAD at the given commit, and the hash is echoed back unchanged.
      if (commitHash != null) {
        checkoutCommit(target, commitHash);
        return commitHash;
      }
      return getHeadRef(git);
    } catch (IOException | GitAPIException e) {
      // The message names the URL, branch and, when present, the commit, e.g. "... with branch
      // 'main' and commit 'abc123': <cause>".
      String message = "Unable to clone from repoUrl '" + repositoryUrl + "' with branch '" + branch + "'";
      if (commitHash != null) message += " and commit '" + commitHash + "'";
      message += ": " + e.getMessage();
      throw new GitException(message, e);
    }
  }

  private void checkoutCommit(final File target, final String commitHash) throws IOException, GitAPIException {
    try (Git gitRepo = Git.open(target)) {
      gitRepo.checkout().setName(commitHash).call();
    }
  }

  private String cleanResetAndPull(final Repository repository, final String branch, String commitHash) throws GitException {
    // Runs before any modification, so a checkout of a different remote is rejected without
    // touching its files.
    validateRepository(repository);
    
    try {
      ensureAllBranchesAreFetched(repository);
    }
    catch (IOException e) {
      throw new GitException("Failed check/update git config in directory: " + repository.getDirectory(), e);
    }

    try (Git git = Git.open(repository.getDirectory())) {
      // Removes untracked files and directories first so the later hard reset leaves the tree
      // identical to the target commit.
      git.clean().setCleanDirectories(true).call();

      git.fetch().setCredentialsProvider(credentialsProvider).call();

      if(commitHash == null) {
        // A missing local branch is created from the fetched remote-tracking branch; an existing
        // one is checked out as is and then forced by the reset below.
        git.checkout().setCreateBranch(!localBranchExists(branch, git)).setName(branch).call();
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef("origin/" + branch).call();
      } else {
        // Checking out a raw hash leaves HEAD detached at that commit, so the reset that follows
        // moves no branch.
        git.checkout().setName(commitHash).call();
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef(commitHash).call();
      }

      return commitHash != null ? commitHash : git.getRepository().findRef(Constants.HEAD).getObjectId().name();
    }
    catch (IOException | GitAPIException e) {
      // possibly corrupt catch and wrap
      throw new GitException("Failed to reset and pull in directory: " + repository.getDirectory(), e);
    }
  }

  /**
   * branchList without a list mode returns local heads only, so names are compared in full form,
   * e.g. "dev" against "refs/heads/dev".
   */
  private boolean localBranchExists(String branchName, Git git) throws GitAPIException {
    List<String> branchNames = git.branchList().call().stream()
        .map(Ref::getName)
        .collect(Collectors.toList());
    return branchNames.contains("refs/heads/" + branchName);
  }

  /**
   * Reading from git-config we ensure all remote branches have been fetched.
   */
  private void ensureAllBranchesAreFetched(final Repository repository) throws IOException {
    String expectedRefSpecs = "+refs/heads/*:refs/remotes/origin/*";
    StoredConfig config = repository.getConfig();
    // A checkout cloned with a narrower refspec, or none, has it replaced, so the following fetch
    // brings every remote branch under refs/remotes/origin.
    String configString = config.getString("remote", "origin", "fetch");
    if (!expectedRefSpecs.equals(configString)) {
      config.setString("remote", "origin", "fetch", expectedRefSpecs);
      // save writes the change to the repository's config file, so the rewrite happens once and
      // later calls find the expected value.
      config.save();
    }
  }

  private void validateRepository(final Repository repository) throws GitException {
    String remoteUrl = repository.getConfig().getString("remote", "origin", "url");

    if (remoteUrl == null) {
      throw new GitException("The repository does not have a remote url configured");
    } else if (!remoteUrl.equals(repositoryUrl)) {
      throw new GitException("This repository is configured for a different remote url: " + remoteUrl +
          " than the one specified: " + repositoryUrl);
    }
  }

  private Repository findExistingRepository(final File target) {
    final Repository repository = findRepository(target);

    if (repository == null) {
      throw new IllegalStateException("No repository present in target directory: " + target.getAbsolutePath());
    }

    return repository;
  }

  /**
   * Package-private and returns null both when .git is not a directory and when it cannot be
   * opened, so callers cannot tell the two cases apart.
   */
  Repository findRepository(final File target) {
    File dotGitDir = new File(target, Constants.DOT_GIT);
    if (!dotGitDir.isDirectory()) {
      return null;
    }

    try {
      return new FileRepositoryBuilder()
          .setGitDir(dotGitDir)
          .setMustExist(true)
          .build();
    } catch (Exception e) {
      log.error(e.getMessage(), e);

      // empty up the target directory to prevent future issues.
      // If nothing else, we know the bad repo is deleted and people can debug as needed.
      cleanDirectory(target);

      // If we get an exception assume not a valid repo (either just created or was corrupted/deleted)
      return null;
    }
  }

  private void cleanDirectory(final File dir) {
    try {
      FileUtils.cleanDirectory(dir);
    }
    catch (IOException e) {
      // Rethrown unchecked because findRepository declares no checked exceptions.
      throw new UncheckedIOException(e);
    }
  }

  private String getHeadRef(final Git git) throws IOException {
    return git.getRepository().findRef(Constants.HEAD).getObjectId().name();
  }

  private boolean branchExists(final String branchName, final Git git) throws GitAPIException {
    return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call().stream()
        .anyMatch(ref -> {
          // Only the refs/heads/ prefix is stripped, so remote-tracking refs keep their full
          // refs/remotes/... name in this comparison.
          String name = ref.getName().replaceAll("refs/heads/", "");
          return name.equals(branchName);
        });
  }

  @Override
  public boolean isDirEmpty(final Path directory) {
    try {
      return GitApi.super.isDirEmpty(directory);
    }
    catch (IOException e) {
      log.error("Failed to test if directory was empty: {}", directory, e);
      // Returning false treats an unreadable directory as non-empty, which makes cloneRepo refuse
      // to clone into it.
      return false;
    }
  }
}
