/*
 * Feeds a fixed Groovy build script to the Gradle build-file reader and checks the model it
 * returns. The script mixes string, map and closure dependency notations with project, file and
 * fileTree entries. It also has two styles of property and a configuration that another one
 * extends. The same assertions run for a Path input and a TFile input, so both entry points must
 * give identical models. A second test puts an ext block inside subprojects to check the recorded
 * call path.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;
import com.telralix.insight.scan.tools.manifests.gradle.model.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.de.schlichtherle.truezip.file.TFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GroovyBuildFileReaderTest
{
  private static final String BUILD_SCRIPT = String.join("\n",
      "ext.springVersion = '5.3.0'",
      "def lombokVersion = \"1.18.30\"",
      "configurations {",
      "  implementation.extendsFrom custom",
      "}",
      "dependencies {",
      "  implementation 'org.springframework:spring-core:5.3.0'",
      "  custom group: 'com.google.guava', name: 'guava', version: guavaVersion",
      "  api 'org.example:lib:1.0:jdk8@zip'",
      "  implementation('org.example:art') {",
      "    artifact {",
      "      classifier 'sources'",
      "      extension 'jar'",
      "    }",
      "  }",
      "  runtimeOnly('org.example:constrained') {",
      "    version {",
      "      strictly '[1.0, 2.0['",
      "      prefer '1.5'",
      "      reject '1.3'",
      "      reject '1.4'",
      "    }",
      "  }",
      "  testImplementation files('libs/a:b.jar')",
      "  implementation project(':core')",
      "  implementation('org.example:with-exclude:1.0') {",
      "    exclude group: 'org.unwanted', module: 'bad'",
      "  }",
      "  implementation project(path: ':lib')",
      "  implementation fileTree(dir: 'libs', include: ['*.jar'])",
      "}",
      "");

  /**
   * Flattens every checked field into one string: configuration,
   * group:name:version:classifier@extension, call path and line. Absent values print as null.
   */
  private static String coordinates(final ExternalDependency dependency) {
    return dependency.getConfigurationName() + " " + dependency.getGroup() + ":" + dependency.getName() + ":"
        + dependency.getVersion().getValue() + ":" + dependency.getClassifier() + "@" + dependency.getExtension()
        + " in " + dependency.getCallPath() + " at " + dependency.getLineNumber();
  }

  @Test
  void readsDependenciesPropertiesAndCompileScopeConfigurations(@TempDir Path dir) throws IOException {
    Path buildFile = Files.writeString(dir.resolve("build.gradle"), BUILD_SCRIPT);

    for (BuildModel model : Arrays.asList(new GroovyBuildFileReader().read(buildFile),
        new GroovyBuildFileReader().read(new TFile(buildFile.toFile())))) {
      assertEquals(buildFile.toFile(), model.getBuildFile());
      List<String> dependencies = model.getDependencies().stream()
          .map(GroovyBuildFileReaderTest::coordinates)
          .collect(Collectors.toList());
      // Only external module entries appear; the files, project and fileTree lines yield none. An
      // unresolved variable version is kept as $ plus its name. Closure entries take the line of
      // their opening call (10, 16, 26), and classifier and extension come either from the string
      // notation or from the artifact block.
      assertEquals(Arrays.asList(
          "implementation org.springframework:spring-core:5.3.0:null@null in dependencies at 7",
          "custom com.google.guava:guava:$guavaVersion:null@null in dependencies at 8",
          "api org.example:lib:1.0:jdk8@zip in dependencies at 9",
          "implementation org.example:art:null:sources@jar in dependencies at 10",
          "runtimeOnly org.example:constrained:null:null@null in dependencies at 16",
          "implementation org.example:with-exclude:1.0:null@null in dependencies at 26"), dependencies);

      // Index 4 is the runtimeOnly entry. Its version comes only from the version block, so the
      // plain value is null while each constraint keeps its own line.
      Version constrained = model.getDependencies().get(4).getVersion();
      assertEquals("[1.0, 2.0[", constrained.getStrictly().getValue());
      assertEquals(18, constrained.getStrictly().getLineNumber());
      assertEquals("1.5", constrained.getPrefer().getValue());
      assertNull(constrained.getRequire());
      assertEquals(Arrays.asList("1.3", "1.4"), constrained.getReject().getValues());
      // Both reject calls merge into one list, whose line number is that of the first reject, 20.
      assertEquals(20, constrained.getReject().getLineNumber());

      List<String> properties = model.getProperties().stream()
          .map(p -> p.getName() + "=" + p.getValue() + " at " + p.getLineNumber() + " in '" + p.getCallPath() + "'")
          .collect(Collectors.toList());
      // An ext assignment and a def local both count as properties, with the quotes stripped;
      // top-level ones have an empty call path.
      assertEquals(Arrays.asList("springVersion=5.3.0 at 1 in ''", "lombokVersion=1.18.30 at 2 in ''"), properties);

      // custom, not a built-in configuration, is expected alongside implementation, which extends
      // from it; runtimeOnly stays out of compile scope.
      assertTrue(model.getCompileScopeConfigurations().containsAll(Arrays.asList("implementation", "api", "custom")));
      assertFalse(model.getCompileScopeConfigurations().contains("runtimeOnly"));
    }
  }

  @Test
  void propertiesKeepTheirCallPath(@TempDir Path dir) throws IOException {
    // The property sits in ext nested inside subprojects; the call path names the enclosing
    // subprojects block but not ext.
    Path buildFile = Files.writeString(dir.resolve("build.gradle"),
        "subprojects {\n  ext {\n    junitVersion = '5.10.2'\n  }\n}\n");

    Property property = new GroovyBuildFileReader().read(buildFile).getProperties().get(0);

    assertEquals("junitVersion", property.getName());
    assertEquals("subprojects", property.getCallPath());
  }
}
