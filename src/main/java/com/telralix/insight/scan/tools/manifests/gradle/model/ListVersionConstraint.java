package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A constraint that collects several versions, such as those of the {@code reject} calls.
 */
public class ListVersionConstraint
    extends LocationAware
{
  /**
   * Kept in call order, repeats included, so a version rejected twice appears twice.
   */
  private final List<String> values = new ArrayList<>();

  public List<String> getValues() {
    return values;
  }

  public void addValue(final String value) {
    values.add(value);
  }
}
