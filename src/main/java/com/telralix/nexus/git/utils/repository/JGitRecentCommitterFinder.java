package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.api.GitException;
import com.telralix.nexus.git.utils.common.BaseJGitFinder;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.lang3.StringUtils;
import zz.org.eclipse.jgit.api.Git;
import zz.org.eclipse.jgit.api.LogCommand;
import zz.org.eclipse.jgit.lib.PersonIdent;
import zz.org.eclipse.jgit.lib.Ref;
import zz.org.eclipse.jgit.lib.RefDatabase;
import zz.org.eclipse.jgit.lib.Repository;
import zz.org.eclipse.jgit.revwalk.RevCommit;
import zz.org.eclipse.jgit.revwalk.RevTag;
import zz.org.eclipse.jgit.revwalk.RevWalk;
import zz.org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;

/**
 * Component which retrieves authors, committers and taggers for the recent commits of the given repository.
 */
public class JGitRecentCommitterFinder
    extends BaseJGitFinder
{
  private final Logger log;

  private String repositoryPath;

  private final int daysPeriod;

  public JGitRecentCommitterFinder(String repositoryPath, int daysPeriod) {
    this(repositoryPath, daysPeriod, null);
  }

  public JGitRecentCommitterFinder(int daysPeriod) {
    this(null, daysPeriod, null);
  }

  /**
   * Uses the given logger, falling back to the class logger when it is null.
   */
  JGitRecentCommitterFinder(String repositoryPath, int daysPeriod, Logger log) {
    super();
    this.repositoryPath = repositoryPath;
    this.daysPeriod = daysPeriod;
    this.log = Optional.ofNullable(log).orElseGet(() -> LoggerFactory.getLogger(JGitRecentCommitterFinder.class));
  }

  /*
   * Returns a mapping of the emails of recent authors, committers, and taggers to their commit and tag times
   */
  public Map<String, Collection<Instant>> tryGetRecentCommitters() throws GitException {
    Map<String, Collection<Instant>> recentCommittersMap = new HashMap<>();

    // Days are exact 86400-second spans here, so daysPeriod 30 puts the cutoff 2,592,000 seconds
    // before now.
    Instant periodAgo = Instant.now().minus(daysPeriod, ChronoUnit.DAYS);

    // Only non-blank emails are kept. Times are stored in a set per email, so an author and
    // committer with the same email and instant on one commit count once.
    Consumer<PersonIdent> addToCommittersMap = (PersonIdent personIdent) -> {
      String email = personIdent.getEmailAddress();
      if (StringUtils.isNotBlank(email)) {
        Instant timestamp = personIdent.getWhen().toInstant();
        recentCommittersMap.computeIfAbsent(email, k -> new HashSet<>()).add(timestamp);
      }
      else {
        log.debug("Found PersonIdent with a missing email: {}", personIdent);
      }
    };

    // The repository is closed on exit. Any failure, including a GitException from either helper,
    // is wrapped again in a new GitException.
    try (
        Repository repository = this.getJGitRepository(repositoryPath)
    ) {
      Git git = new Git(repository);

      // add all authors and committers of recent commits to map
      forCommitAuthorsAndCommitters(git, periodAgo, addToCommittersMap);

      // add all taggers of recent tags to map
      forTaggers(repository, periodAgo, addToCommittersMap);
    }
    catch (Exception e) {
      throw new GitException("Failed to get all committers, authors, and/or taggers", e);
    }

    return recentCommittersMap;
  }

  /**
   * Iterate over all commits in the repository and take the authors & committers for each commit.
   */
  void forCommitAuthorsAndCommitters(Git git, Instant since, Consumer<PersonIdent> consumer) throws GitException {
    try {
      LogCommand command = git.log()
          .all() // Consider all commits on all branches
          .setRevFilter(CommitTimeRevFilter.after(Date.from(since))); // Only since the supplied time

      for (RevCommit commit : command.call()) {
        PersonIdent author = commit.getAuthorIdent();
        PersonIdent committer = commit.getCommitterIdent();

        // The committer needs no time check because the rev filter already applied the cutoff.
        consumer.accept(committer);
        if (isAfter(author, since)) {
          // Only accept the author if it is after the since, the commit time filter already covers the committer
          consumer.accept(author);
        }
      }
    }
    catch (Exception e) {
      throw new GitException("An error occurred while processing commits", e);
    }
    catch (NoClassDefFoundError e) {
      log.debug("Unable to load committers due to error possibly related to jgit running os OSGI runtime.");
      throw new GitException("An error occurred while processing commits", e);
    }
  }

  /**
   * Iterate over all tags in the repository and take the taggers
   */
  private void forTaggers(Repository repository, Instant since, Consumer<PersonIdent> consumer) throws GitException {
    try (RevWalk revWalk = new RevWalk(repository)) {
      Collection<Ref> tagRefs = new Git(repository).tagList().call();

      RefDatabase refDb = repository.getRefDatabase();

      for (Ref ref : tagRefs) {
        // Check if any new taggers exist since 'since'
        Ref peeledRef = refDb.peel(ref);
        // Only annotated tags have a peeled object id. Lightweight tags point straight at a
        // commit, carry no tagger, and are skipped.
        if (peeledRef.getPeeledObjectId() != null) {
          // The unpeeled id is the tag object itself, which is what parseTag needs.
          RevTag tag = revWalk.parseTag(peeledRef.getObjectId());
          PersonIdent tagger = tag.getTaggerIdent();
          if (tagger != null && isAfter(tagger, since)) {
            consumer.accept(tagger);
          }
        }
      }
    } catch (Exception e) {
      throw new GitException("An error occurred while processing taggers", e);
    }
  }

  /**
   * The comparison is strict, so an ident whose time equals the cutoff exactly is excluded.
   */
  private boolean isAfter(PersonIdent ident, Instant timeToBeAfter) {
    return ident.getWhen().toInstant().isAfter(timeToBeAfter);
  }
}
