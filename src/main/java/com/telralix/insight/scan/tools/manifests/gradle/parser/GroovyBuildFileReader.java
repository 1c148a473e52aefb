/*
 * Parses a Gradle Groovy build script into a BuildModel, reading it as UTF-8 from either a
 * filesystem path or a TFile. The text is turned into a Groovy AST once, and the same nodes are
 * walked by three separate visitors that share the model. Configurations go first, and their
 * compile-scope set is computed right after that walk; dependencies follow, then properties. Each
 * visitor is new, so its method-call stack starts empty.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.io.IOUtils;
import zz.org.codehaus.groovy.ast.ASTNode;
import zz.org.codehaus.groovy.ast.ClassNode;
import zz.org.codehaus.groovy.ast.GroovyCodeVisitor;
import zz.org.codehaus.groovy.ast.builder.AstBuilder;
import zz.org.codehaus.groovy.control.CompilePhase;

public class GroovyBuildFileReader
{
  public BuildModel read(final Path filePath) throws IOException {
    byte[] encoded = Files.readAllBytes(filePath);
    String codeAsText = new String(encoded, StandardCharsets.UTF_8);
    return buildAstAndPopulateModel(filePath.toFile(), codeAsText);
  }

  public BuildModel read(final TFile file) throws IOException {
    try (InputStream fileInputStream = TFileUtils.openInputStream(file)) {
      // The stream is closed by the try block even when reading fails.
      String codeAsText = IOUtils.toString(fileInputStream, StandardCharsets.UTF_8);
      return buildAstAndPopulateModel(file, codeAsText);
    }
  }

  private BuildModel buildAstAndPopulateModel(final File buildFile, final String codeAsText) {
    BuildModel model = new BuildModel();
    model.setBuildFile(buildFile);

    AstBuilder builder = new AstBuilder();
    // CONVERSION stops after building the AST and before names are resolved, so Gradle DSL calls
    // that are defined nowhere in the script still parse.
    List<ASTNode> astNodes = builder.buildFromString(CompilePhase.CONVERSION, codeAsText);

    collectConfigurations(model, astNodes);
    collectDependencies(model, astNodes);
    collectProperties(model, astNodes);
    return model;
  }

  private void collectConfigurations(final BuildModel model, final List<ASTNode> astNodes) {
    ConfigurationVisitor configurationVisitor = new ConfigurationVisitor(model);
    walkTree(astNodes, configurationVisitor);
    configurationVisitor.collectCompileScopeConfigurations();
  }

  private void collectProperties(final BuildModel model, final List<ASTNode> astNodes) {
    PropertyVisitor propertyVisitor = new PropertyVisitor(model);
    walkTree(astNodes, propertyVisitor);
  }

  private void collectDependencies(final BuildModel model, final List<ASTNode> astNodes) {
    DependencyVisitor dependenciesVisitor = new DependencyVisitor(model);
    walkTree(astNodes, dependenciesVisitor);
  }

  private void walkTree(final List<ASTNode> nodes, final GroovyCodeVisitor visitor) {
    for (ASTNode node : nodes) {
      // The returned list holds the script's statements along with ClassNode entries; those are
      // skipped so only the statements are walked.
      if (node instanceof ClassNode) {
        continue;
      }
      node.visit(visitor);
    }
  }
}
