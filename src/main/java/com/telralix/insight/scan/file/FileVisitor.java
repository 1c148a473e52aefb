package com.telralix.insight.scan.file;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visits the files of a scan on behalf of its session and decides which resources it takes in.
 */
public class FileVisitor
{
  public final Logger log = LoggerFactory.getLogger(FileVisitor.class);

  private final ScanSession scanSession;

  public FileVisitor(final ScanSession scanSession) {
    this.scanSession = scanSession;
  }

  public ScanSession getScanSession() {
    return scanSession;
  }

  /**
   * False when one of the session's exclusion patterns matches the whole name, true otherwise.
   */
  public boolean includeResourceName(final String name) {
    // matches() needs the whole name: a pattern "test" excludes "test" but not "test-data".
    for (Pattern pattern : scanSession.getExcludedResourceNamePatterns()) {
      if (pattern.matcher(name).matches()) {
        return false;
      }
    }
    // With no patterns every name is kept.
    return true;
  }
}
