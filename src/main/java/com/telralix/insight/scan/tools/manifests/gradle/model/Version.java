package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * The version of a dependency: the value the notation gives, if any, and the constraints of a
 * {@code version { ... }} block.
 */
public class Version
{
  /**
   * Fixed at construction; the constraints below can still be set later.
   */
  private final String value;

  /**
   * Each constraint stays null unless the version block gives it.
   */
  private VersionConstraint strictly;

  private VersionConstraint require;

  private VersionConstraint prefer;

  /**
   * reject can hold several versions; the other three hold one each.
   */
  private ListVersionConstraint reject;

  /**
   * For a dependency whose notation gives no version.
   */
  public Version() {
    this(null);
  }

  public Version(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public VersionConstraint getStrictly() {
    return strictly;
  }

  public void setStrictly(final VersionConstraint strictly) {
    this.strictly = strictly;
  }

  public VersionConstraint getRequire() {
    return require;
  }

  public void setRequire(final VersionConstraint require) {
    this.require = require;
  }

  public VersionConstraint getPrefer() {
    return prefer;
  }

  public void setPrefer(final VersionConstraint prefer) {
    this.prefer = prefer;
  }

  public ListVersionConstraint getReject() {
    return reject;
  }

  public void setReject(final ListVersionConstraint reject) {
    this.reject = reject;
  }
}
