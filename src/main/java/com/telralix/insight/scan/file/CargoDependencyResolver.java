/*
 * Builds the list of Cargo components from a Cargo.lock file and marks which ones are direct
 * dependencies, using the Cargo.toml beside it, or each workspace member's Cargo.toml when the
 * root has no [dependencies]. resolveComponents runs the steps in a fixed order: locate
 * Cargo.toml, read the lock's [[package]] array, collect dependency tables, parse packages, fill
 * versionless dependency references, then mark direct components. A missing Cargo.toml, an empty
 * lock or a root without dependencies or workspace members yields null after a log message. TOML
 * read failures propagate as IOException.
 */
package com.telralix.insight.scan.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.tomlj.Toml;
import zz.org.tomlj.TomlArray;
import zz.org.tomlj.TomlParseResult;
import zz.org.tomlj.TomlTable;

public class CargoDependencyResolver {

  private final Logger log;

  public CargoDependencyResolver(Logger log) {
    this.log = log;
  }

  /**
   * Returns null at the first missing input; callers must check. resolveDependencies must follow
   * parseCargoPackages because it fills versions from the parsed list, and markDirectDependencies
   * runs last so it can set isDirect on the complete set.
   */
  public List<CargoComponent> resolveComponents(TFile cargoLockFile) throws IOException {
    File cargoTomlFile = getCargoTomlFile(cargoLockFile);
    if (cargoTomlFile == null) {
      return null;
    }

    TomlArray cargoPackages = getCargoPackages(cargoLockFile);
    if (cargoPackages == null) {
      return null;
    }

    List<TomlTable> directDependenciesList = getDirectDependenciesList(cargoTomlFile, cargoLockFile);
    if (directDependenciesList == null) {
      return null;
    }

    List<CargoComponent> cargoComponents = parseCargoPackages(cargoPackages, directDependenciesList);
    resolveDependencies(cargoComponents);
    markDirectDependencies(cargoComponents, directDependenciesList, cargoTomlFile);

    return cargoComponents;
  }

  /**
   * With a top-level [dependencies] table, the list has that one table. Otherwise each workspace
   * member folder is resolved under the lock file's directory; missing member files are logged and
   * skipped. Each existing member adds its [dependencies] table, which may be null, plus its
   * [package] table when it has a name. For members ["a", "b"] where only a/Cargo.toml exists, the
   * list is [a's dependencies, a's package]. Reassigning cargoTomlFile here does not change the
   * caller's reference, so markDirectDependencies still reads the root Cargo.toml.
   */
  private List<TomlTable> getDirectDependenciesList(File cargoTomlFile, TFile cargoLockFile) throws IOException {
    TomlParseResult cargoTomlParsed = Toml.parse(Paths.get(cargoTomlFile.getAbsolutePath()));
    TomlTable directDependencies = (TomlTable)(cargoTomlParsed.get("dependencies"));
    List<TomlTable> directDependenciesList = new ArrayList<>();
    if (directDependencies != null) { // no workspaces case
      directDependenciesList.add(directDependencies);
    } else {
      TomlTable workspace = (TomlTable) cargoTomlParsed.get("workspace");
      if (workspace == null) {
        log.warn("Cargo.toml must have either [dependencies] or [workspace]. Dependency tree will not be available.");
        return null;
      }
      TomlArray workspaceMembers = (TomlArray) (workspace.get("members"));
      if (workspaceMembers == null) {
        log.warn("Cargo.toml has no workspace members. Dependency tree will not be available.");
        return null;
      }
      for (int i = 0; i < workspaceMembers.size(); i++) {
        String workspaceFolder = workspaceMembers.getString(i);
        cargoTomlFile = getCargoTomlFile(cargoLockFile, workspaceFolder);
        if (!cargoTomlFile.exists()) {
          log.warn("Cargo.toml file in workspace folder " + workspaceFolder + " not found.");
        } else {
          cargoTomlParsed = Toml.parse(Paths.get(cargoTomlFile.getAbsolutePath()));
          directDependencies = (TomlTable)(cargoTomlParsed.get("dependencies"));
          // Added even when null (member without [dependencies]); both later consumers skip null
          // entries.
          directDependenciesList.add(directDependencies);
          TomlTable aPackage = (TomlTable) cargoTomlParsed.get("package");
          if (aPackage != null  && aPackage.get("name") != null) {
            directDependenciesList.add(aPackage);
          }
        }
      }
    }
    return directDependenciesList;
  }

  /**
   * Creates one component per lock package. It looks up the package's declared version in the
   * first dependency table that names it; the value is either a plain version string or an inline
   * table with a version key.
   */
  private List<CargoComponent> parseCargoPackages(TomlArray cargoPackages, List<TomlTable> directDependenciesList) {
    List<CargoComponent> cargoComponents = new ArrayList<>();
    for (int i = 0; i < cargoPackages.size(); i++ ) {
      TomlTable cargoPackage = (TomlTable) cargoPackages.get(i);

      //build cargoComponent
      String name = cargoPackage.get("name").toString();
      String version = cargoPackage.get("version").toString();
      String directDependencyVersion = null;
      for (TomlTable tomlTable : directDependenciesList) {
        // Null tables come from workspace members without a [dependencies] section; the break
        // below means only the first table naming the crate is used.
        if (tomlTable == null || tomlTable.get(name) == null) {
          continue;
        }
        Object value = tomlTable.get(name);
        if (value instanceof String) {
          directDependencyVersion = (String) value;
        } else {
          TomlTable dependencyObject = (TomlTable) value;
          directDependencyVersion = dependencyObject.getString("version");
        }
        break;
      }
      // The third argument is true only when the lock version exactly equals the declared one. For
      // example, lock 1.0.130 against a declared 1.0 gives false, and an undeclared crate gives
      // false because equals(null) is false. markDirectDependencies can still set isDirect
      // afterwards.
      CargoComponent cargoComponent = new CargoComponent(name, version, version.equals(directDependencyVersion));

      TomlArray cargoPackageDependencies = (TomlArray) cargoPackage.get("dependencies");
      if (cargoPackageDependencies != null) {
        for (int j = 0; j < cargoPackageDependencies.size(); j++) {
          String dependency = (String) cargoPackageDependencies.get(j);
          // Lock entries are either "name version" or just "name". For "serde 1.0.130" the name is
          // serde and the version is 1.0.130; any tokens past the second are ignored.
          if (dependency.contains(" ")) {
            cargoComponent.dependencies.add(new CargoComponent(dependency.split(" ")[0], dependency.split(" ")[1]));
          } else {
            // Name-only entries get their version filled later by resolveDependencies.
            cargoComponent.dependencies.add(new CargoComponent(dependency));
          }
        }
      }
      cargoComponents.add(cargoComponent);
    }
    return cargoComponents;
  }

  /**
   * Fills each dependency whose version is null with the version of the first lock package of the
   * same name. If no package matches, get() throws NoSuchElementException, which leaves
   * resolveComponents unhandled.
   */
  private void resolveDependencies(List<CargoComponent> cargoComponents) {
    for (CargoComponent cargoPackage : cargoComponents){
      for (CargoComponent dependency : cargoPackage.dependencies) {
        if (dependency.version == null) {
          Predicate<CargoComponent> matchCargoComponentName = cargoComponent -> cargoComponent.name.equals(dependency.name);
          dependency.version = cargoComponents.stream().filter(matchCargoComponentName).findFirst().get().version;
        }
      }
    }
  }

  /**
   * For each non-null table, it marks the component matching the table's name value, which for a
   * member's [package] table is that member crate. It then marks the first component with each
   * key's name, unless a same-named component is already direct. Finally it marks the root
   * Cargo.toml's own package.
   */
  private void markDirectDependencies(
      List<CargoComponent> cargoComponents, List<TomlTable> directDependenciesList, File cargoTomlFile) throws IOException {
    for (TomlTable tomlTable: directDependenciesList) {
      if (tomlTable == null) {
        continue;
      }
      cargoComponents.stream().filter(cargoComponent -> cargoComponent.name.equals(tomlTable.get("name"))).findFirst().ifPresent(cargoComponent -> cargoComponent.isDirect = true);
      for (String dependency : tomlTable.keySet()) {
        // Guards against marking a second same-named component, such as another version of the
        // crate in the lock, once one is already direct.
        Predicate<CargoComponent> matchSelf = cargoComponent -> cargoComponent.name.equals(dependency) && cargoComponent.isDirect;
        if (cargoComponents.stream().noneMatch(matchSelf)) {
          cargoComponents.stream().filter(cargoComponent -> cargoComponent.name.equals(dependency)).findFirst().ifPresent(cargoComponent -> cargoComponent.isDirect = true);
        }
      }
    }
    // Workspace case: packages in a workspace may appear in Cargo.lock file but do not appear as dependencies or in members.
    // Such a package is therefore a direct dependency of the top level project
    TomlParseResult cargoTomlParsed = Toml.parse(Paths.get(cargoTomlFile.getAbsolutePath()));
    // Re-reads the root Cargo.toml because in a workspace its package can sit in Cargo.lock
    // without appearing in any dependency table or member list.
    TomlTable aPackage = (TomlTable) cargoTomlParsed.get("package");
    if (aPackage != null) {
      String packageName = (String) aPackage.get("name");
      if (packageName != null) {
        cargoComponents.stream().filter(cargoComponent -> cargoComponent.name.equals(packageName)).findFirst().
            ifPresent(cargoComponent -> cargoComponent.isDirect = true);
      }
    }

  }

  /**
   * Reads the lock's [[package]] array; null or zero entries both give null so resolveComponents
   * stops.
   */
  private TomlArray getCargoPackages(TFile cargoLockFile) throws IOException {
    TomlArray cargoPackages = (TomlArray)(Toml.parse(Paths.get(cargoLockFile.getAbsolutePath())).get("package"));
    if (cargoPackages == null || cargoPackages.size() == 0) {
      log.warn("No cargo packages exist in Cargo.lock file. Skipping resolving dependency tree.");
      return null;
    }
    return cargoPackages;
  }

  /**
   * Looks only in the lock file's own directory; null signals that no dependency tree can be
   * built.
   */
  private File getCargoTomlFile(TFile cargoLockFile) {
    File cargoTomlFile = Paths.get(cargoLockFile.getAbsolutePath()).getParent().resolve("Cargo.toml").toFile();
    if (!cargoTomlFile.exists()) {
      log.info("Cargo.toml file not found. Dependency tree will not be available for Cargo.");
      return null;
    }
    return cargoTomlFile;
  }

  /**
   * Does not check existence; the workspace loop tests exists() on the result.
   */
  private File getCargoTomlFile(TFile cargoLockFile, String workspaceFolder) {
    return Paths.get(cargoLockFile.getAbsolutePath()).getParent()
        .resolve(workspaceFolder)
        .resolve("Cargo.toml")
        .toFile();
  }
}
