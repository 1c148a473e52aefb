package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A property the build script assigns, such as {@code ext.x = '1.0'} or {@code def x = "1.0"}.
 */
public class Property
    extends LocationAware
{
  private final BuildModel model;

  private String name;

  private String value;

  /**
   * Dot-separated names of the enclosing calls.
   */
  private String callPath;

  public Property(final BuildModel model) {
    this.model = model;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns Property so chains keep going; the LocationAware setters return only the base type.
   */
  public Property setName(final String name) {
    this.name = name;
    return this;
  }

  public String getValue() {
    return value;
  }

  public Property setValue(final String value) {
    this.value = value;
    return this;
  }

  public String getCallPath() {
    return callPath;
  }

  /**
   * Names the enclosing calls only, with no configuration to leave out as on a dependency.
   */
  public Property setCallPath(final String callPath) {
    this.callPath = callPath;
    return this;
  }
}
