package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.tuple.Pair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManifestReadersTest
{
  @TempDir
  Path dir;

  private final FileVisitor visitor = visitor(false);

  private static FileVisitor visitor(final boolean scanNpmDevAndOptionalDependencies) {
    return new FileVisitor(new ScanSession(Collections.singletonList("secret-.*"), scanNpmDevAndOptionalDependencies));
  }

  private TFile write(final String name, final String... lines) throws IOException {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
    return new TFile(file.toFile());
  }

  @Test
  void pipfileLockKeepsDefaultAndMetaWithoutRejectedPackages() throws IOException {
    TFile lock = write("Pipfile.lock",
        "{\"_meta\": {\"hash\": {\"sha256\": \"x\"}},",
        " \"default\": {\"requests\": {\"version\": \"==2.31.0\"}, \"secret-lib\": {\"version\": \"==1.0\"}},",
        " \"develop\": {\"pytest\": {\"version\": \"==7.0\"}}}");

    assertEquals("{\"default\":{\"requests\":{\"version\":\"==2.31.0\"}},\"_meta\":{\"hash\":{\"sha256\":\"x\"}}}",
        new PipfileLockProcessor(visitor).process(lock));
  }

  @Test
  void pipfileLockThatIsEmptyOrNotAnObjectGivesNull() throws IOException {
    assertNull(new PipfileLockProcessor(visitor).process(write("empty/Pipfile.lock", "")));
    assertNull(new PipfileLockProcessor(visitor).process(write("array/Pipfile.lock", "[1, 2]")));
  }

  private TFile pnpmLockVersion6() throws IOException {
    return write("pnpm-lock.yaml",
        "lockfileVersion: '6.0'",
        "dependencies:",
        "  lodash:",
        "    specifier: ^4.17.21",
        "    version: 4.17.21",
        "devDependencies:",
        "  jest:",
        "    specifier: ^29.0.0",
        "    version: 29.0.0(@babel/core@7.9.6)",
        "packages:",
        "  /lodash@4.17.21:",
        "    dependencies:",
        "      '@scope/child': 1.0.0",
        "  /@scope/child@1.0.0:",
        "    resolution: {integrity: x}",
        "  /jest@29.0.0(@babel/core@7.9.6):",
        "    resolution: {integrity: y}");
  }

  private static List<String> names(final NpmDependencies dependencies) {
    return dependencies.dependencies.stream().map(NpmDependency::toString).collect(Collectors.toList());
  }

  @Test
  void pnpmLockGivesTopLevelDependenciesWithTheirChildren() throws IOException {
    NpmDependencies dependencies = new PnpmLockFileReader().read(pnpmLockVersion6(), visitor);

    assertEquals(Collections.singletonList("lodash@4.17.21"), names(dependencies));
    NpmDependency lodash = dependencies.dependencies.iterator().next();
    assertEquals("[@scope/child@1.0.0]", lodash.dependencies.toString());
  }

  @Test
  void pnpmLockVersion5KeysAndDevDependenciesWhenTheSessionSaysSo() throws IOException {
    assertEquals(Arrays.asList("lodash@4.17.21", "jest@29.0.0"),
        names(new PnpmLockFileReader().read(pnpmLockVersion6(), visitor(true))));

    TFile lock = write("v5/pnpm-lock.yaml",
        "lockfileVersion: 5.4",
        "dependencies:",
        "  '@babel/core': 7.9.6",
        "optionalDependencies:",
        "  fsevents: 2.3.2",
        "packages:",
        "  /@babel/core/7.9.6:",
        "    dependencies:",
        "      ms: 2.1.3",
        "  /ms/2.1.3:",
        "    resolution: {integrity: x}",
        "  /fsevents/2.3.2:",
        "    resolution: {integrity: y}");
    NpmDependencies withoutOptional = new PnpmLockFileReader().read(lock, visitor);
    assertEquals(Collections.singletonList("@babel/core@7.9.6"), names(withoutOptional));
    assertEquals("[ms@2.1.3]", withoutOptional.dependencies.iterator().next().dependencies.toString());
    assertEquals(Arrays.asList("@babel/core@7.9.6", "fsevents@2.3.2"),
        names(new PnpmLockFileReader().read(lock, visitor(true))));
  }

  @Test
  void pnpmLockIsFilteredByThePackageJsonBesideIt() throws IOException {
    TFile lock = pnpmLockVersion6();
    write("package.json", "{\"dependencies\": {\"other\": \"1.0.0\"}, \"devDependencies\": {\"jest\": \"^29.0.0\"}}");

    assertEquals(Collections.emptyList(), names(new PnpmLockFileReader().read(lock, visitor)));
    assertEquals(Collections.singletonList("jest@29.0.0"), names(new PnpmLockFileReader().read(lock, visitor(true))));
  }

  private TFile cargoLock(final String folder, final String rootPackage) throws IOException {
    return write(folder + "/Cargo.lock",
        "# This file is automatically @generated by Cargo.",
        "version = 3",
        "",
        "[[package]]",
        "name = \"" + rootPackage + "\"",
        "version = \"0.1.0\"",
        "dependencies = [",
        " \"serde\",",
        " \"secret-crate\",",
        "]",
        "",
        "[[package]]",
        "name = \"secret-crate\"",
        "version = \"0.2.0\"",
        "",
        "[[package]]",
        "name = \"serde\"",
        "version = \"1.0.1\"",
        "dependencies = [",
        " \"serde_derive 1.0.1\",",
        "]",
        "",
        "[[package]]",
        "name = \"serde_derive\"",
        "version = \"1.0.1\"",
        "",
        "[metadata]",
        "checksum = \"x\"");
  }

  private static List<String> tree(final ModuleScanRequest request) {
    return request.getDependencies().stream()
        .map(d -> d.getPurl() + (d.isDirect() ? " direct " : " ") + d.getDependencyPurls())
        .collect(Collectors.toList());
  }

  @Test
  void cargoLockGivesContentWithoutRejectedPackagesAndTheDependencyTree() throws IOException {
    TFile lock = cargoLock("app", "app");
    write("app/Cargo.toml", "[package]", "name = \"app\"", "version = \"0.1.0\"", "", "[dependencies]",
        "serde = \"1.0\"");

    ManifestProcessResult result = new CargoProcessor(visitor).process(lock);

    String content = result.content;
    assertFalse(content.contains("name = \"secret-crate\""), content);
    assertTrue(content.startsWith("# This file is automatically @generated by Cargo.\nversion = 3\n\n[[package]]\n"
        + "name = \"app\"\n"), content);
    assertTrue(content.endsWith("\n\n[[package]]\nname = \"serde\"\nversion = \"1.0.1\"\ndependencies = [\n"
        + " \"serde_derive 1.0.1\",\n]\n\n[[package]]\nname = \"serde_derive\"\nversion = \"1.0.1\"\n\n"
        + "[metadata]\nchecksum = \"x\"\n"), content);
    ModuleScanRequest request = result.moduleScanRequest;
    assertEquals(lock.getAbsolutePath(), request.getPath());
    assertEquals("cargo", request.getFormat());
    assertEquals(lock, request.getFile());
    assertEquals(dir.resolve("app").toFile(), request.getBasedir());
    assertEquals(Arrays.asList(
        "pkg:cargo/app@0.1.0 direct [pkg:cargo/serde@1.0.1]",
        "pkg:cargo/serde@1.0.1 direct [pkg:cargo/serde_derive@1.0.1]",
        "pkg:cargo/serde_derive@1.0.1 []"), tree(request));
  }

  @Test
  void cargoDirectFlagsOfAWorkspaceAndNoTreeWithoutCargoToml() throws IOException {
    TFile lock = cargoLock("workspace", "member");
    write("workspace/Cargo.toml", "[workspace]", "members = [\"member\"]");
    write("workspace/member/Cargo.toml", "[package]", "name = \"member\"", "", "[dependencies]",
        "serde = { version = \"1.0.1\" }");

    assertEquals(Arrays.asList(
        "pkg:cargo/member@0.1.0 direct [pkg:cargo/serde@1.0.1]",
        "pkg:cargo/serde@1.0.1 direct [pkg:cargo/serde_derive@1.0.1]",
        "pkg:cargo/serde_derive@1.0.1 []"), tree(new CargoProcessor(visitor).process(lock).moduleScanRequest));

    ManifestProcessResult withoutToml = new CargoProcessor(visitor).process(cargoLock("alone", "app"));
    assertTrue(withoutToml.content.contains("name = \"serde_derive\""));
    assertEquals(Collections.emptyList(), withoutToml.moduleScanRequest.getDependencies());
  }

  @Test
  void condaExplicitSpecFileGivesABomWithCondaPurls() throws IOException {
    TFile spec = write("explicit.txt",
        "# platform: linux-64",
        "@EXPLICIT",
        "https://conda.anaconda.org/conda-forge/linux-64/numpy-1.21.0-py39hdbf815f_0.tar.bz2#8c4b2b1a",
        "https://conda.anaconda.org/conda-forge/noarch/python-dateutil-2.8.2-pyhd8ed1ab_0.conda",
        "https://conda.anaconda.org/conda-forge/linux-64/secret-pkg-1.0-0.tar.bz2",
        "not a package url");

    Pair<Boolean, String> result = new CondaProcessor(visitor).process(spec);

    assertTrue(result.getLeft());
    JsonNode components = new ObjectMapper().readTree(result.getRight()).path("components");
    assertEquals(2, components.size());
    assertEquals("pkg:conda/numpy@1.21.0?build=py39hdbf815f_0&channel=conda-forge&subdir=linux-64&type=tar.bz2",
        components.get(0).path("purl").asText());
    assertEquals("python-dateutil", components.get(1).path("name").asText());
    assertEquals("pkg:conda/python-dateutil@2.8.2?build=pyhd8ed1ab_0&channel=conda-forge&subdir=noarch&type=conda",
        components.get(1).path("purl").asText());
  }

  @Test
  void condaSpecFileGivesNameVersionLinesWithoutUnreadableOrRejectedOnes() throws IOException {
    TFile spec = write("spec.txt",
        "# comment",
        "numpy=1.21.0=py39h_0",
        "",
        "pandas=1.3.0",
        "secret-pkg=1.0=0",
        "bogus line");

    assertEquals(Pair.of(false, "numpy=1.21.0\npandas=1.3.0\n"), new CondaProcessor(visitor).process(spec));
  }

  @Test
  void rejectedNamesMatchTheWholeName() {
    assertFalse(visitor.includeResourceName("secret-crate"));
    assertTrue(visitor.includeResourceName("my-secret-crate"));
  }

  @Test
  void cargoTreeIsDroppedWhenADependencyIsNotLocked() throws IOException {
    write("broken/Cargo.toml", "[dependencies]", "serde = \"1.0.1\"");
    TFile lock = write("broken/Cargo.lock", "[[package]]", "name = \"serde\"", "version = \"1.0.1\"",
        "dependencies = [", " \"missing\",", "]");

    ManifestProcessResult result = new CargoProcessor(visitor).process(lock);

    assertEquals(Collections.emptyList(), result.moduleScanRequest.getDependencies());
  }
}
