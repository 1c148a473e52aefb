/*
 * Collects what a build script parser adds while walking the script: dependencies and properties
 * in the order added, the extends-from map of configurations, and the set of compile-scope
 * configuration names. The getters return the live collections, so edits through them change the
 * model.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What was read from a Gradle build script: its dependencies, properties and the configurations of
 * compile scope.
 */
public class BuildModel
{
  private File buildFile;

  private final List<ExternalDependency> dependencies = new ArrayList<>();

  private final List<Property> properties = new ArrayList<>();

  /**
   * Each configuration mapped to the configurations it extends from.
   */
  private final Map<String, List<String>> configurationMap = new HashMap<>();

  private final Set<String> compileScopeConfigurations = new LinkedHashSet<>();

  public File getBuildFile() {
    return buildFile;
  }

  public void setBuildFile(final File buildFile) {
    this.buildFile = buildFile;
  }

  public List<ExternalDependency> getDependencies() {
    return dependencies;
  }

  public void addDependency(final ExternalDependency dependency) {
    dependencies.add(dependency);
  }

  public List<Property> getProperties() {
    return properties;
  }

  public void addProperty(final Property property) {
    properties.add(property);
  }

  public Map<String, List<String>> getConfigurationMap() {
    return configurationMap;
  }

  /**
   * Repeated calls for one configuration append, so adding (a, b) and then (a, c) maps a to [b,
   * c]; a repeated pair is stored twice.
   */
  public void addConfigurationMapping(final String configuration, final String extendedConfiguration) {
    configurationMap.computeIfAbsent(configuration, k -> new ArrayList<>()).add(extendedConfiguration);
  }

  public Set<String> getCompileScopeConfigurations() {
    return compileScopeConfigurations;
  }

  /**
   * A name added twice is stored once, at its first position.
   */
  public void addCompileScopeConfiguration(final String configuration) {
    compileScopeConfigurations.add(configuration);
  }
}
