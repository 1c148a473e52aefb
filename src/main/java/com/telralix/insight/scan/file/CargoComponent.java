package com.telralix.insight.scan.file;

import java.util.ArrayList;
import java.util.List;

/**
 * A package of a Cargo.lock with the packages it depends on; the version stays null until the
 * resolver fills it from the lock file.
 */
public class CargoComponent
{
  public String name;

  public String version;

  public boolean isDirect;

  /**
   * Starts empty, never null; children are added after construction.
   */
  public List<CargoComponent> dependencies = new ArrayList<>();

  public CargoComponent(final String name, final String version, final boolean isDirect) {
    this.name = name;
    this.version = version;
    this.isDirect = isDirect;
  }

  public CargoComponent(final String name, final String version) {
    this(name, version, false);
  }

  public CargoComponent(final String name) {
    this(name, null, false);
  }

  /**
   * Uses the version as it stands, e.g. "pkg:cargo/foo@null" before the version is filled, so call
   * it only after that.
   */
  public String purl() {
    return "pkg:cargo/" + name + "@" + version;
  }
}
