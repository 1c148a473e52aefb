/*
 * Builds an NpmDependencies graph from a pnpm lock file parsed as YAML. Each entry under
 * "packages" becomes an NpmDependency under a canonical "/name/version" key, and the keys named in
 * its "dependencies" are recorded as child keys. A second pass links the children once all
 * packages exist. Top-level entries are then looked up by the same key from the root
 * "dependencies" and, if the FileVisitor allows, from "optionalDependencies" and
 * "devDependencies". If none of them resolve, every package is used instead, and the resulting set
 * is passed to createNpmDependenciesFilteredByPackageJson.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.StringUtils;

public class PnpmLockFileReader
    implements NpmManifestFileReader
{
  private static final Logger log = LoggerFactory.getLogger(PnpmLockFileReader.class);

  @Override
  public NpmDependencies read(final TFile file, FileVisitor fileVisitor) {

    // The set keeps insertion order. A package listed under several top-level sections is added
    // only once, because each key maps to one shared instance.
    Set<NpmDependency> dependencies = new LinkedHashSet<>();
    try {
      String content = readContent(file);
      if (StringUtils.isBlank(content)) {
        return null;
      }
      JsonNode jsonNode = new ObjectMapper(new YAMLFactory()).readTree(content);

      Map<String, NpmDependency> npmDependencyByNameVersion = new HashMap<>();
      Map<String, List<String>> directByNameVersion = new HashMap<>(); // will contain all dependencies contained in the <code>packages</code> section

      long lockFileVersion = getLockFileVersion(jsonNode);

      Iterator<Map.Entry<String, JsonNode>> packageIterator = jsonNode.path("packages").fields();
      while (packageIterator.hasNext()) {
        processPackage(npmDependencyByNameVersion, directByNameVersion, packageIterator.next(), lockFileVersion);
      }

      // populate child dependencies according to the value of the <code>dependencies</code> field in each package
      for (Map.Entry<String, NpmDependency> entry : npmDependencyByNameVersion.entrySet()) {
        // This lookup is never null, because processPackage creates entries in both maps for the
        // same key.
        for (String childNameVersion : directByNameVersion.get(entry.getKey())) {
          // A child named by a package but missing from "packages" is skipped, so links only point
          // at known packages.
          NpmDependency child = npmDependencyByNameVersion.get(childNameVersion);
          if (child == null) {
            log.debug("no dependency details found for specifier {} in manifest {}", childNameVersion, file);
            continue;
          }
          entry.getValue().dependencies.add(child);
        }
      }

      JsonNode dependenciesNode = jsonNode.path("dependencies");
      processDependency(dependenciesNode, npmDependencyByNameVersion, file, dependencies);

      boolean scanDevAndOptDeps = NpmManifestFileReader.shouldScanDevAndOptDependencies(fileVisitor);

      if (scanDevAndOptDeps) {
        JsonNode optDeps = jsonNode.path("optionalDependencies");
        processDependency(optDeps, npmDependencyByNameVersion, file, dependencies);

        JsonNode devDeps = jsonNode.path("devDependencies");
        processDependency(devDeps, npmDependencyByNameVersion, file, dependencies);
      }

      if (dependencies.isEmpty()) {
        // no top-level dependencies could be resolved - use everything from the lock file
        dependencies.addAll(npmDependencyByNameVersion.values());
      }

    }
    catch (IOException e) {
      throw new UncheckedIOException(e.getMessage(), e);
    }

    return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies);
  }

  private long getLockFileVersion(final JsonNode lockFileRoot) {
    // A missing field reads as 0, which sends key parsing down the pre-6 path.
    return lockFileRoot.path("lockfileVersion").asLong();
  }

  private void processDependency(final JsonNode node, final Map<String, NpmDependency> npmDependencyByNameVersion, final TFile file,
      final Set<NpmDependency> dependencies)
  {
    // A missing section is skipped as a whole. Names that cannot be parsed, or that have no
    // matching package, are dropped one at a time.
    if (!node.isMissingNode()) {
      Iterator<Map.Entry<String, JsonNode>> dependencyIterator = node.fields();
      while (dependencyIterator.hasNext()) {
        String[] nameVersion = getNameAndVersion(dependencyIterator.next());
        if (nameVersion == null) {
          continue;
        }
        String key = getFieldName(nameVersion);
        NpmDependency npmDependency = npmDependencyByNameVersion.get(key);
        if (npmDependency == null) {
          log.debug("no dependency details found for specifier {} in manifest {}", key, file);
          continue;
        }

        dependencies.add(npmDependency);
      }
    }
  }

  private void processPackage(
      final Map<String, NpmDependency> npmDependencyByNameVersion,
      final Map<String, List<String>> directByNameVersion,
      final Map.Entry<String, JsonNode> packageEntry,
      final long lockFileVersion)
  {
    String[] nameVersion = getNameAndVersion(packageEntry.getKey(), lockFileVersion);
    if (nameVersion == null) {
      return;
    }
    String key = getFieldName(nameVersion);
    npmDependencyByNameVersion.computeIfAbsent(key, k -> new NpmDependency(nameVersion[0], nameVersion[1]));

    List<String> directs = directByNameVersion.computeIfAbsent(key, k -> new ArrayList<>());

    Iterator<Map.Entry<String, JsonNode>> dependencyIterator = packageEntry.getValue().path("dependencies").fields();
    while (dependencyIterator.hasNext()) {
      Map.Entry<String, JsonNode> dependencyEntry = dependencyIterator.next();
      String[] dependencyNameVersion = getNameAndVersion(dependencyEntry);
      if (dependencyNameVersion == null) {
        continue;
      }
      directs.add(getFieldName(dependencyNameVersion));
    }
  }

  private String[] getNameAndVersion(final Map.Entry<String, JsonNode> fieldNameAndValue) {
    String packageId = NpmManifestFileReader.removeQuotes(fieldNameAndValue.getKey()).trim();
    JsonNode value = fieldNameAndValue.getValue();
    // A value is either a plain version string or an object with a textual "version". For example,
    // lodash: 4.17.21 and lodash: {version: 4.17.21} both give ["lodash", "4.17.21"].
    if (!value.isTextual()) {
      if (value.has("version") && value.path("version").isTextual()) {
        String version = getVersion(value.path("version").asText().trim());
        return new String[] {packageId, version};
      }
      else {
        log.debug("Unable to determine version for dependency {}.", fieldNameAndValue);
        return null;
      }
    }
    String version = getVersion(fieldNameAndValue.getValue().asText().trim());
    if (StringUtils.isAnyBlank(packageId, version)) {
      log.debug("Unable to determine packageId and/or version for dependency {}.", fieldNameAndValue);
      return null;
    }
    return new String[] {packageId, version};
  }

  private String[] getNameAndVersion(final String fieldName, final long lockFileVersion) {
    // the @ has dual role as scope definition and as version separator; the scope can contain further slashes, hence the lastIndexOf
    int packageIdStartIndex = fieldName.startsWith("/") ? 1 : 0;
    // Before version 6, the last slash separates name from version. For "/@babel/core/7.9.6",
    // start is 1 and end is 12, which gives "@babel/core" and "7.9.6".
    int packageIdEndIndex = fieldName.lastIndexOf('/');
    if (lockFileVersion >= 6.0) {
      // the parenthesized suffix can contain @ signs as well, so only search before it
      int parenthesisIndex = fieldName.indexOf('(');
      int lastAtIndex = fieldName.lastIndexOf('@', parenthesisIndex == -1 ? fieldName.length() : parenthesisIndex);
      if (lastAtIndex > packageIdStartIndex && lastAtIndex < fieldName.length() - 1) {
        packageIdEndIndex = lastAtIndex;
      }
    }

    // Rejects a key that has no separator, nothing after the separator, or an empty name.
    if( packageIdEndIndex == -1 || packageIdEndIndex == fieldName.length() - 1 || packageIdStartIndex >= packageIdEndIndex) {
      log.debug("Unable to determine packageId for package {}.", fieldName);
      return null;
    }
    String packageId = fieldName.substring(packageIdStartIndex, packageIdEndIndex);
    String version = getVersion(fieldName.substring(packageIdEndIndex + 1));
    if (StringUtils.isAnyBlank(packageId, version)) {
      log.debug("Unable to determine packageId and/or version for package {}.", fieldName);
      return null;
    }
    return new String[] {packageId, version};
  }

  private String getVersion(final String input) {
    // the version string might contain additional information such as "4.17.14(@babel/core@7.9.6)" or "3.2.10_v3@3.2.10"
    String[] version = input.split("[_(]");
    // Only the text before the first "_" or "(" is kept. Input made only of separators splits into
    // an empty array, and then the input is returned unchanged.
    if (version.length > 0) {
      return version[0];
    }
    return input;
  }

  private String getFieldName(final String[] nameVersion) {
    return "/" + nameVersion[0] + "/" + nameVersion[1]; // by convention, the key starts with a slash
  }
}
