/*
 * Reads a Pipfile.lock as JSON and returns a smaller JSON string that keeps only the "default"
 * (production) and "_meta" sections. Any production package that the FileVisitor rejects is
 * removed from that string. Content that cannot be parsed yields null instead of an exception,
 * while read failures are rethrown as UncheckedIOException.
 */
package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.google.gson.JsonObject;
import zz.com.google.gson.JsonParseException;
import zz.com.google.gson.JsonParser;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;

public class PipfileLockProcessor
{
  private static final String PIPFILE_PROD_DEPENDENCIES = "default";

  private static final String PIPFILE_META_INFORMATION = "_meta";

  private final Logger log = LoggerFactory.getLogger(PipfileLockProcessor.class);

  private final FileVisitor fileVisitor;

  public PipfileLockProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    log.debug("Processing Pipfile.lock file: {}", file.getAbsolutePath());
    // The file is always decoded as UTF-8, and try-with-resources closes the reader on every path,
    // including the early null return.
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      JsonObject pipfileJsonObj = safeParseJsonObject(reader, file);
      if (pipfileJsonObj == null) {
        return null;
      }

      // Building a new object drops every other top-level section, such as "develop". A section
      // missing from the input is also missing from the result.
      JsonObject pipfileJsonObjWithOnlyProductionDependencies = new JsonObject();
      transferKeyIfExists(pipfileJsonObj, pipfileJsonObjWithOnlyProductionDependencies, PIPFILE_PROD_DEPENDENCIES);
      transferKeyIfExists(pipfileJsonObj, pipfileJsonObjWithOnlyProductionDependencies, PIPFILE_META_INFORMATION);

      // exclude packages not accepted by the file visitor
      filterSensitiveContent(pipfileJsonObjWithOnlyProductionDependencies);
      return pipfileJsonObjWithOnlyProductionDependencies.toString();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void filterSensitiveContent(final JsonObject pipfileJsonObj) {
    JsonObject defaultDependencies = pipfileJsonObj.getAsJsonObject(PIPFILE_PROD_DEPENDENCIES);
    if (defaultDependencies == null) {
      // no prod dependencies
      log.debug("No production dependencies found.");
      return;
    }
    // The loop runs over a copy of the key set, so entries can be removed inside it without a
    // ConcurrentModificationException from the live view.
    for (String dependencyName : new ArrayList<>(defaultDependencies.keySet())) {
      if (!fileVisitor.includeResourceName(dependencyName)) {
        log.debug("Not including python dependency '{}'.", dependencyName);
        defaultDependencies.remove(dependencyName);
      }
    }
  }

  private void transferKeyIfExists(final JsonObject fromObject, final JsonObject toObject, final String key) {
    if (fromObject.has(key)) {
      toObject.add(key, fromObject.get(key));
    }
  }

  private JsonObject safeParseJsonObject(Reader reader, TFile file) {
    try {
      // Gson's getAsJsonObject throws IllegalStateException when the root is not an object, for
      // example an array or the JsonNull that empty input parses to. That case and malformed JSON
      // both return null.
      return JsonParser.parseReader(reader).getAsJsonObject();
    }
    catch (JsonParseException | IllegalStateException e) {
      log.debug("Empty or invalid Pipfile.lock content in file: {}: {}", file.getAbsolutePath(), e.getMessage());
      return null;
    }

  }
}
