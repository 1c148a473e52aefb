package com.telralix.insight.scan.file;

import java.util.List;
import java.util.TreeMap;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURL;
import zz.org.cyclonedx.CycloneDxSchema;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.generators.BomGeneratorFactory;
import zz.org.cyclonedx.model.Bom;
import zz.org.cyclonedx.model.Component;

/**
 * Builds CycloneDX components, package URLs and BOMs for manifests that are scanned as an SBOM.
 */
public final class SbomUtils
{
  private SbomUtils() {
  }

  public static Component createLibraryComponent(final String name, final String version) {
    Component component = new Component();
    component.setType(Component.Type.LIBRARY);
    component.setName(name);
    component.setVersion(version);
    return component;
  }

  /**
   * The canonical conda package URL; qualifiers that are null are left out.
   */
  public static String createCondaPackageUrl(
      final String channel,
      final String subdir,
      final String name,
      final String version,
      final String build,
      final String type) throws MalformedPackageURLException
  {
    // TreeMap keeps the qualifiers sorted by key, as the canonical form lists them.
    TreeMap<String, String> qualifiers = new TreeMap<>();
    putIfNotNull(qualifiers, "build", build);
    putIfNotNull(qualifiers, "channel", channel);
    putIfNotNull(qualifiers, "subdir", subdir);
    putIfNotNull(qualifiers, "type", type);
    return new PackageURL("conda", null, name, version, qualifiers, null).canonicalize();
  }

  /**
   * A JSON BOM of the latest schema version holding the given components.
   */
  public static String createSbomJsonString(final List<Component> components) throws GeneratorException {
    Bom bom = new Bom();
    bom.setComponents(components);
    // VERSION_LATEST follows the CycloneDX library in use, so the output schema can change when
    // the library is upgraded.
    return BomGeneratorFactory.createJson(CycloneDxSchema.VERSION_LATEST, bom).toJsonString();
  }

  private static void putIfNotNull(final TreeMap<String, String> qualifiers, final String key, final String value) {
    if (value != null) {
      qualifiers.put(key, value);
    }
  }
}
