/*
 * Holds one declared module dependency for the build model, filled field by field through setters
 * that return this, so the notation parts can be chained. The location setters inherited from
 * LocationAware return the base type, so a chain that starts with them reaches these setters only
 * through a cast.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A module dependency of the build script, with the configuration it is declared in.
 */
public class ExternalDependency
    extends LocationAware
{
  private final BuildModel model;

  private String group;

  private String name;

  /**
   * Null until set; a Version whose value is null means the notation gave no version, so callers
   * check both.
   */
  private Version version;

  private String classifier;

  private String extension;

  private String configurationName;

  /**
   * Dot-separated names of the enclosing calls, without the configuration.
   */
  private String callPath;

  /**
   * The model is only referenced; the dependency is not added to it, so the caller still calls
   * addDependency on the model.
   */
  public ExternalDependency(final BuildModel model) {
    this.model = model;
  }

  public String getGroup() {
    return group;
  }

  public ExternalDependency setGroup(final String group) {
    this.group = group;
    return this;
  }

  public String getName() {
    return name;
  }

  public ExternalDependency setName(final String name) {
    this.name = name;
    return this;
  }

  public Version getVersion() {
    return version;
  }

  public ExternalDependency setVersion(final Version version) {
    this.version = version;
    return this;
  }

  public String getClassifier() {
    return classifier;
  }

  public ExternalDependency setClassifier(final String classifier) {
    this.classifier = classifier;
    return this;
  }

  public String getExtension() {
    return extension;
  }

  public ExternalDependency setExtension(final String extension) {
    this.extension = extension;
    return this;
  }

  public String getConfigurationName() {
    return configurationName;
  }

  public ExternalDependency setConfigurationName(final String configurationName) {
    this.configurationName = configurationName;
    return this;
  }

  public String getCallPath() {
    return callPath;
  }

  public ExternalDependency setCallPath(final String callPath) {
    this.callPath = callPath;
    return this;
  }
}
