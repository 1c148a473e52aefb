/*
 * Tests JGitApi against a local bare repository rebuilt for each test inside a JUnit temporary
 * directory. createRemote makes the bare remote, pushes one commit on main from a separate seed
 * working copy, and points the api at the remote's absolute path, so nothing goes over the
 * network. Each test clones into its own empty directory and compares the commit ids the api
 * returns with ids from the seed or read back through JGit. The tests cover clone then pull, a
 * clone pinned to a commit, branch, commit and push with ancestor and branch-head lookups, and
 * inputs the api must refuse.
 */
package com.telralix.nexus.git.utils.api;

import com.telralix.nexus.git.utils.InvalidBranchNameException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.org.eclipse.jgit.api.Git;
import zz.org.eclipse.jgit.lib.PersonIdent;
import zz.org.eclipse.jgit.lib.Repository;
import zz.org.eclipse.jgit.transport.URIish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JGitApiTest
{
  @TempDir
  Path dir;

  private File remote;

  private Git seed;

  private String firstCommit;

  private JGitApi api;

  /**
   * Every call overwrites the same file.txt, so each commit changes the file unless the content
   * repeats; the content doubles as the message, and name() returns the full hex id. Turning
   * signing off keeps the commit from depending on the machine's git signing settings.
   */
  static String commitFile(final Git git, final String content) throws Exception {
    Files.writeString(git.getRepository().getWorkTree().toPath().resolve("file.txt"), content);
    git.add().addFilepattern("file.txt").call();
    PersonIdent ident = new PersonIdent("Seed", "seed@example.com");
    return git.commit().setMessage(content).setAuthor(ident).setCommitter(ident).setSign(false).call().name();
  }

  @BeforeEach
  void createRemote() throws Exception {
    remote = dir.resolve("remote.git").toFile();
    // Only the path of the bare remote is kept, so the Git handle is closed at once.
    Git.init().setBare(true).setInitialBranch("main").setDirectory(remote).call().close();
    seed = Git.init().setInitialBranch("main").setDirectory(dir.resolve("seed").toFile()).call();
    // The remote is given as a file URL, which lets the seed push to it with no server.
    seed.remoteAdd().setName("origin").setUri(new URIish(remote.toURI().toURL())).call();
    firstCommit = commitFile(seed, "one");
    seed.push().setRemote("origin").add("main").call();
    api = new JGitApi(remote.getAbsolutePath(), "token");
  }

  private File emptyDir(final String name) throws IOException {
    return Files.createDirectories(dir.resolve(name)).toFile();
  }

  /**
   * Opens the clone on each call and closes it before returning, so no handle stays open between
   * api calls.
   */
  private static String head(final File clone) throws IOException {
    try (Git git = Git.open(clone)) {
      return git.getRepository().resolve("HEAD").name();
    }
  }

  @Test
  void clonesThenPullsWhatTheRemoteGained() throws Exception {
    File target = emptyDir("clone");

    // The first call clones, because the directory is empty, and must return the remote's head
    // commit.
    assertEquals(firstCommit, api.cloneOrPullRepository(target, "main"));
    // An untracked file is left in the clone to show that a later pull removes it rather than
    // keeping it.
    Files.writeString(target.toPath().resolve("untracked.txt"), "left over");
    String secondCommit = commitFile(seed, "two");
    seed.push().setRemote("origin").add("main").call();

    // The second call on the same directory has to pull, so it must return the commit pushed in
    // between.
    assertEquals(secondCommit, api.cloneOrPullRepository(target, "main"));
    assertEquals("two", Files.readString(target.toPath().resolve("file.txt")));
    assertFalse(new File(target, "untracked.txt").exists());
  }

  @Test
  void clonesAtACommit() throws Exception {
    commitFile(seed, "two");
    seed.push().setRemote("origin").add("main").call();
    File target = emptyDir("clone");

    // main already points at commit "two", so getting firstCommit back shows that the clone was
    // checked out at the requested commit and not at the branch tip.
    assertEquals(firstCommit, api.cloneOrPullRepository(target, "main", firstCommit));
    assertEquals(firstCommit, head(target));
  }

  @Test
  void branchesCommitsAndPushesThenFindsTheCommonAncestor() throws Exception {
    File target = emptyDir("clone");
    api.cloneOrPullRepository(target, "main");

    assertEquals(firstCommit, api.branch(target, "feature"));
    Files.writeString(target.toPath().resolve("file.txt"), "changed");
    String commit = api.commit(target, "Dev", "dev@example.com", "change");
    assertEquals(commit, api.push(target));

    // The new branch has to show up on the remote with the commit made in the clone.
    try (Repository remoteRepository = Git.open(remote).getRepository()) {
      assertEquals(commit, remoteRepository.resolve("refs/heads/feature").name());
    }
    assertEquals(firstCommit, api.getCommonAncestorCommit(target, "main", "feature"));
    // "unpushed" exists nowhere, so finding its ancestor must fail with GitException.
    assertThrows(GitException.class, () -> api.getCommonAncestorCommit(target, "main", "unpushed"));
    // Heads are read from the remote path, so both branches must be listed, each with its tip
    // commit.
    assertEquals(Map.of("main", firstCommit, "feature", commit), api.getHeadCommitsForAllBranches(remote.getAbsolutePath()));
    // Creating a branch whose name already exists must fail.
    assertThrows(GitException.class, () -> api.branch(target, "feature"));
  }

  @Test
  void refusesBadInputAndForeignDirectories() throws Exception {
    File target = emptyDir("clone");
    // A branch name that contains shell metacharacters is refused before any git work is done.
    assertThrows(InvalidBranchNameException.class, () -> api.cloneOrPullRepository(target, "main;rm -rf /"));
    // "abc123" is not a full commit id and is refused, as is a null commit.
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(target, "main", "abc123"));
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(target, "main", null));
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(new File(target, "missing"), "main"));

    // A non-empty directory that is not a clone must not be cloned over or pulled into.
    Files.writeString(target.toPath().resolve("file.txt"), "not a clone");
    assertThrows(IllegalStateException.class, () -> api.cloneOrPullRepository(target, "main"));

    File clone = emptyDir("other");
    api.cloneOrPullRepository(clone, "main");
    // elsewhere.git is never created; an existing clone of another remote must be refused with
    // GitException rather than pulled.
    JGitApi otherRemote = new JGitApi(dir.resolve("elsewhere.git").toString(), "token");
    assertThrows(GitException.class, () -> otherRemote.cloneOrPullRepository(clone, "main"));
  }
}
