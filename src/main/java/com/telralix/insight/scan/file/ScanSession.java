package com.telralix.insight.scan.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Settings of one scan that the manifest readers consult: which resource names are kept out of
 * the scan, and whether npm dev and optional dependencies are scanned.
 */
public class ScanSession
{
  private final List<Pattern> excludedResourceNamePatterns = new ArrayList<>();

  private final boolean scanNpmDevAndOptionalDependencies;

  /**
   * Each pattern is a regular expression that must match a whole resource name to exclude it.
   */
  public ScanSession(final Collection<String> excludedResourceNamePatterns,
                     final boolean scanNpmDevAndOptionalDependencies)
  {
    // Compiled once here, so a malformed pattern fails construction with PatternSyntaxException
    // rather than during the scan.
    for (String pattern : excludedResourceNamePatterns) {
      this.excludedResourceNamePatterns.add(Pattern.compile(pattern));
    }
    this.scanNpmDevAndOptionalDependencies = scanNpmDevAndOptionalDependencies;
  }

  /**
   * The internal list, not a copy; adding to it changes what the session excludes.
   */
  public List<Pattern> getExcludedResourceNamePatterns() {
    return excludedResourceNamePatterns;
  }

  public boolean isScanNpmDevAndOptionalDependencies() {
    return scanNpmDevAndOptionalDependencies;
  }
}
