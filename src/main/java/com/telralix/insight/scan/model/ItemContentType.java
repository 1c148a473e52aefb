package com.telralix.insight.scan.model;

/**
 * Kinds of scanned content, each with the format name a scan request carries.
 */
public enum ItemContentType
{
  CARGO("cargo");

  /**
   * Differs from name() in case: CARGO carries "cargo".
   */
  public final String format;

  ItemContentType(final String format) {
    this.format = format;
  }
}
