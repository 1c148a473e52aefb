/*
 * Builds a throwaway repository whose commit and tag identities have set times, then expects
 * JGitRecentCommitterFinder, with a window of 7, to return each recent email with the times it
 * appeared. An old commit falls outside the window. A newer commit has a different author and
 * committer, an annotated tag has a tagger, and a hand-built tag object has no tagger at all. A
 * second test expects GitException when the directory is not a repository.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.api.GitException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.org.eclipse.jgit.api.Git;
import zz.org.eclipse.jgit.lib.Constants;
import zz.org.eclipse.jgit.lib.ObjectInserter;
import zz.org.eclipse.jgit.lib.PersonIdent;
import zz.org.eclipse.jgit.lib.RefUpdate;
import zz.org.eclipse.jgit.lib.TagBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JGitRecentCommitterFinderTest
{
  /**
   * Fixes the zone to UTC, so each identity holds exactly the given instant.
   */
  private static PersonIdent ident(final String name, final Instant when) {
    return new PersonIdent(name, name + "@example.com", Date.from(when), TimeZone.getTimeZone("UTC"));
  }

  @Test
  void findsRecentAuthorsCommittersAndTaggersOnly(@TempDir Path dir) throws Exception {
    // Git stores whole seconds, so the instants are truncated to match what is read back.
    Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    Instant twoDaysAgo = now.minus(2, ChronoUnit.DAYS);
    try (Git git = Git.init().setDirectory(dir.toFile()).call()) {
      Files.writeString(dir.resolve("a.txt"), "a");
      git.add().addFilepattern("a.txt").call();
      // Thirty days back lies outside the 7-day window, so "old" must not appear in the result.
      Instant monthAgo = now.minus(30, ChronoUnit.DAYS);
      git.commit().setMessage("old").setSign(false)
          .setAuthor(ident("old", monthAgo)).setCommitter(ident("old", monthAgo)).call();
      // Nothing new is staged, so the commit has to allow an empty change.
      git.commit().setMessage("new").setSign(false).setAllowEmpty(true)
          .setAuthor(ident("author", twoDaysAgo)).setCommitter(ident("committer", now)).call();
      git.tag().setName("v1").setAnnotated(true).setMessage("v1").setSigned(false)
          .setTagger(ident("tagger", now)).call();
      // The tag object is written directly with no tagger, to show that a tag without one is
      // skipped rather than failing the search.
      try (ObjectInserter inserter = git.getRepository().newObjectInserter()) {
        TagBuilder withoutTagger = new TagBuilder();
        withoutTagger.setObjectId(git.getRepository().resolve("HEAD"), Constants.OBJ_COMMIT);
        withoutTagger.setTag("v0");
        RefUpdate update = git.getRepository().updateRef("refs/tags/v0");
        update.setNewObjectId(inserter.insert(withoutTagger));
        update.update();
      }
    }

    Map<String, Collection<Instant>> committers =
        new JGitRecentCommitterFinder(dir.toString(), 7).tryGetRecentCommitters();

    // The expected map compares its Set values with equals, so each returned collection must also
    // be a Set; every recent email maps to one instant.
    assertEquals(Map.of(
        "author@example.com", Set.of(twoDaysAgo),
        "committer@example.com", Set.of(now),
        "tagger@example.com", Set.of(now)), committers);
  }

  @Test
  void failsOutsideARepository(@TempDir Path dir) {
    assertThrows(GitException.class,
        () -> new JGitRecentCommitterFinder(dir.toString(), 7).tryGetRecentCommitters());
  }
}
