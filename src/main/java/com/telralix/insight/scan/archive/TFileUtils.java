package com.telralix.insight.scan.archive;

import java.io.IOException;
import java.io.InputStream;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class TFileUtils
{
  private TFileUtils() {
  }

  /**
   * Opens the file, which may also be an entry of an archive, for reading; the caller closes it.
   */
  public static InputStream openInputStream(final TFile file) throws IOException {
    return new TFileInputStream(file);
  }
}
