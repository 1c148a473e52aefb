/*
 * Implementations turn a lock file into npm dependencies through read, and the default and static
 * methods give them shared steps: reading a file as UTF-8 text, stripping quotes from values, and
 * narrowing parsed dependencies to the names a neighbouring package.json declares. The session
 * reached through the FileVisitor decides whether dev and optional sections count in that
 * narrowing.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.io.IOUtils;

/**
 * Reads the npm dependencies of a lock file.
 */
public interface NpmManifestFileReader
{
  NpmDependencies read(TFile file, FileVisitor fileVisitor);

  /**
   * Reads the flag through the visitor's session on each call, so the visitor must hold a non-null
   * session.
   */
  static boolean shouldScanDevAndOptDependencies(final FileVisitor fileVisitor) {
    return fileVisitor.getScanSession().isScanNpmDevAndOptionalDependencies();
  }

  /**
   * Drops one pair of surrounding single or double quotes.
   */
  static String removeQuotes(final String value) {
    // Strings shorter than two characters come back unchanged, so a lone quote stays; "'abc'"
    // gives abc, but "'abc\"" is kept whole because the closing quote differs from the opening
    // one.
    if (value.length() >= 2) {
      char first = value.charAt(0);
      if ((first == '"' || first == '\'') && value.charAt(value.length() - 1) == first) {
        return value.substring(1, value.length() - 1);
      }
    }
    return value;
  }

  default String readContent(final TFile file) throws IOException {
    // The stream is closed even when reading or decoding fails.
    try (InputStream inputStream = TFileUtils.openInputStream(file)) {
      return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
  }

  /**
   * With a package.json beside the lock file, keeps only the dependencies whose names it declares
   * under "dependencies", and under "devDependencies" and "optionalDependencies" when those are
   * scanned; without one, keeps all.
   */
  default NpmDependencies createNpmDependenciesFilteredByPackageJson(
      final TFile lockFile,
      final FileVisitor fileVisitor,
      final Set<NpmDependency> dependencies)
  {
    // Only the lock file's own directory is searched, not its parents.
    TFile packageJson = new TFile(lockFile.getParentFile(), "package.json");
    if (!packageJson.isFile()) {
      return new NpmDependencies(dependencies);
    }

    Set<String> declaredNames = new HashSet<>();
    try {
      // For an absent section, path gives a missing node with no field names, so that section adds
      // nothing.
      JsonNode root = new ObjectMapper().readTree(readContent(packageJson));
      root.path("dependencies").fieldNames().forEachRemaining(declaredNames::add);
      if (shouldScanDevAndOptDependencies(fileVisitor)) {
        root.path("devDependencies").fieldNames().forEachRemaining(declaredNames::add);
        root.path("optionalDependencies").fieldNames().forEachRemaining(declaredNames::add);
      }
    }
    catch (IOException e) {
      // Read and parse failures surface unchecked, as read declares no IOException.
      throw new UncheckedIOException(e.getMessage(), e);
    }

    // The LinkedHashSet keeps the input order; matching is by name alone, so every version of a
    // declared name is kept, along with its children.
    Set<NpmDependency> filtered = new LinkedHashSet<>();
    for (NpmDependency dependency : dependencies) {
      if (declaredNames.contains(dependency.name)) {
        filtered.add(dependency);
      }
    }
    return new NpmDependencies(filtered);
  }
}
