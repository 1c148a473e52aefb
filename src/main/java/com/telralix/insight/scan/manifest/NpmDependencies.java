package com.telralix.insight.scan.manifest;

import java.util.Set;

/**
 * The top-level npm dependencies of a manifest; their children hang below each of them.
 */
public class NpmDependencies
{
  /**
   * The set is kept as passed, not copied; changes to it show here.
   */
  public final Set<NpmDependency> dependencies;

  public NpmDependencies(final Set<NpmDependency> dependencies) {
    this.dependencies = dependencies;
  }
}
