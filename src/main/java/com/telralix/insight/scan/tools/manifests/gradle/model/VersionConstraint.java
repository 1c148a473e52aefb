package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * One version constraint of a {@code version { ... }} block, such as {@code strictly '1.0'}.
 */
public class VersionConstraint
    extends LocationAware
{
  /**
   * Fixed at construction; only the position can be set later.
   */
  private final String value;

  public VersionConstraint(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
