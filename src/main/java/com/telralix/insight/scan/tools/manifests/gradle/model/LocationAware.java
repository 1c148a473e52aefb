/*
 * Base for parsed build script elements, storing the start and end line and column of each element
 * as plain ints that stay zero until set.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * Where an element stands in the build script; the setters return the element so they can be
 * chained.
 */
public abstract class LocationAware
{
  private int lineNumber;

  private int columnNumber;

  private int lastLineNumber;

  private int lastColumnNumber;

  public int getLineNumber() {
    return lineNumber;
  }

  /**
   * Returns the base type, so a subclass chain continues only with LocationAware methods unless
   * cast.
   */
  public LocationAware setLineNumber(final int lineNumber) {
    this.lineNumber = lineNumber;
    return this;
  }

  public int getColumnNumber() {
    return columnNumber;
  }

  public LocationAware setColumnNumber(final int columnNumber) {
    this.columnNumber = columnNumber;
    return this;
  }

  public int getLastLineNumber() {
    return lastLineNumber;
  }

  public LocationAware setLastLineNumber(final int lastLineNumber) {
    this.lastLineNumber = lastLineNumber;
    return this;
  }

  public int getLastColumnNumber() {
    return lastColumnNumber;
  }

  public LocationAware setLastColumnNumber(final int lastColumnNumber) {
    this.lastColumnNumber = lastColumnNumber;
    return this;
  }
}
