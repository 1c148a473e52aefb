package com.telralix.insight.scan.manifest;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An npm package of a lock file with the packages it depends on.
 */
public class NpmDependency
{
  public final String name;

  public final String version;

  /**
   * There is no equals or hashCode here, so a set holds two entries with the same name and version
   * as two dependencies.
   */
  public final Set<NpmDependency> dependencies = new LinkedHashSet<>();

  public NpmDependency(final String name, final String version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public String toString() {
    return name + "@" + version;
  }
}
