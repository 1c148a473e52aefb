package com.telralix.insight.scan.file;

import com.telralix.insight.scan.archive.TFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.io.IOUtils;

public final class FileUtils
{
  private FileUtils() {
  }

  /**
   * The lines of the file, read as UTF-8, in a list the caller may edit.
   */
  public static List<String> readLines(final TFile file) {
    try (InputStream inputStream = TFileUtils.openInputStream(file)) {
      // Copied into an ArrayList so callers can add or remove lines whatever list IOUtils hands
      // back.
      return new ArrayList<>(IOUtils.readLines(inputStream, StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      // Read failures come out unchecked, so callers declare no IOException.
      throw new UncheckedIOException(e);
    }
  }
}
