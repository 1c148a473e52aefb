/*
 * Turns a Cargo file into a ManifestProcessResult. It parses the file with CargoManifest, removes
 * packages the FileVisitor excludes by name, and keeps the manifest text as the result content. It
 * then attaches a ModuleScanRequest holding the dependency graph from CargoDependencyResolver,
 * with every name re-checked against the same exclusion rule. Any exception while building the
 * graph is logged and swallowed, so the result still carries content and module details, just
 * without dependencies.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.CargoManifest;
import com.telralix.insight.scan.manifest.CargoPackage;
import com.telralix.insight.scan.model.ItemContentType;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import zz.de.schlichtherle.truezip.file.TFile;

public class CargoProcessor
{
  private final FileVisitor fileVisitor;

  private final Logger log;

  public CargoProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    // Reuses the visitor's logger so resolver and processor messages go to the same place.
    this.log = fileVisitor.log;
  }

  public ManifestProcessResult process(final TFile cargoFile)
  {
    log.debug("Processing Cargo file: {}", cargoFile.getAbsolutePath());

    final CargoManifest cargoManifest = CargoManifest.fromContents(FileUtils.readLines(cargoFile));

    // Filtering happens before toString below, so excluded package names are dropped before the
    // manifest text becomes the result content.
    filterSensitiveContent(cargoManifest);

    ManifestProcessResult processResult = new ManifestProcessResult();

    processResult.content = cargoManifest.toString();
    processResult.moduleScanRequest = new ModuleScanRequest(fileVisitor.getScanSession());
    processResult.moduleScanRequest.setModule(cargoFile.getAbsolutePath(), ItemContentType.CARGO.format, cargoFile);
    processResult.moduleScanRequest.setBasedir(cargoFile.getParentFile());

    CargoDependencyResolver cargoDependencyResolver = new CargoDependencyResolver(log);
    try {
      // The same file is passed to the resolver as the lock file, and its sibling Cargo.toml is
      // looked up from there; a null result adds no dependencies.
      List<CargoComponent> cargoComponents = cargoDependencyResolver.resolveComponents(cargoFile);
      if (cargoComponents != null) {
        for (CargoComponent component : cargoComponents) {
          // An excluded component comes back null and is skipped entirely; kept components have
          // excluded dependencies already removed, and all remaining ones are reported as purls.
          component = filterSensitiveContent(component);
          if (component != null) {
            List<String> dependencies = component.dependencies.stream()
                .map(CargoComponent::purl)
                .collect(Collectors.toList());
            processResult.moduleScanRequest.addDependency(
                component.purl(),
                component.isDirect,
                dependencies);
          }
        }
      }
    } catch (Exception e) {
      log.warn("Failed to derive dependency tree for Cargo.lock file.", e);
    }

    return processResult;
  }

  /**
   * Removal goes through ListIterator.remove so the list can shrink while it is being walked.
   */
  private void filterSensitiveContent(final CargoManifest cargoManifest) {
    ListIterator<CargoPackage> iterator = cargoManifest.getPackages().listIterator();
    while (iterator.hasNext()) {
      final CargoPackage cargoPackage = iterator.next();
      if (!fileVisitor.includeResourceName(cargoPackage.getName())) {
        log.debug("Excluding Cargo Package '{}'.", cargoPackage);
        iterator.remove();
      }
    }
  }

  /**
   * Returns null if the component's own name is excluded. Otherwise it replaces the component's
   * dependency list with a new list of the included ones, changing the component in place, and
   * returns it.
   */
  CargoComponent filterSensitiveContent(final CargoComponent cargoComponent) {
    if (!fileVisitor.includeResourceName(cargoComponent.name)) {
      return null;
    }
    List<CargoComponent> dependenciesFiltered = new ArrayList<>();
    for (CargoComponent dependency : cargoComponent.dependencies) {
      if (fileVisitor.includeResourceName(dependency.name)) {
        dependenciesFiltered.add(dependency);
      }
    }
    cargoComponent.dependencies = dependenciesFiltered;
    return cargoComponent;
  }
}
