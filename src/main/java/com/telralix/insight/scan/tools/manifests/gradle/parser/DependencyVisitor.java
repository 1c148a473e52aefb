/*
 * Collects the external module dependencies declared in a Gradle script's dependencies blocks,
 * from string notation ('group:name:version:classifier@ext') and from map notation (group: ...,
 * name: ...). Each is added to the model with its configuration name, call path and source
 * position. Nested version { } and artifact { } blocks are visited after the dependency they
 * follow, and fill in its version constraints, classifier and extension through lastDependency.
 * Arguments of file, project and exclude calls are skipped.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.ListVersionConstraint;
import com.telralix.insight.scan.tools.manifests.gradle.model.LocationAware;
import com.telralix.insight.scan.tools.manifests.gradle.model.Version;
import com.telralix.insight.scan.tools.manifests.gradle.model.VersionConstraint;

import java.util.List;

import zz.org.codehaus.groovy.ast.expr.ArgumentListExpression;
import zz.org.codehaus.groovy.ast.expr.ConstantExpression;
import zz.org.codehaus.groovy.ast.expr.Expression;
import zz.org.codehaus.groovy.ast.expr.GStringExpression;
import zz.org.codehaus.groovy.ast.expr.MapEntryExpression;
import zz.org.codehaus.groovy.ast.expr.MapExpression;
import zz.org.codehaus.groovy.ast.expr.MethodCallExpression;
import zz.org.codehaus.groovy.ast.expr.VariableExpression;

public class DependencyVisitor
    extends BaseCodeVisitor
{
  public DependencyVisitor(final BuildModel model) {
    super(model);
  }

  /**
   * Most recently added dependency; expanded version and artifact calls write into it, so they
   * attach to whichever dependency was parsed last before them.
   */
  private ExternalDependency lastDependency;

  @Override
  public void childVisitMethodCallExpression(final MethodCallExpression methodCallExpression) {
    // Both handlers see every call, but each acts only when the stack shows it is inside a
    // dependencies block and inside the matching artifact or version block.
    handleExpandedArtifactSyntax(methodCallExpression);
    handleExpandedVersionSyntax(methodCallExpression);
  }

  private void handleExpandedVersionSyntax(final MethodCallExpression methodCallExpression) {
    if (lastDependency != null && isInVersion() && isInDependencies()) {
      Expression arguments = methodCallExpression.getArguments();
      if (arguments instanceof ArgumentListExpression) {
        ArgumentListExpression argumentListExpression = (ArgumentListExpression) arguments;
        if (argumentListExpression.getExpressions().size() > 0) {
          for (Expression expression : argumentListExpression) {
            // Every constant or GString argument is applied, so for strictly, require and prefer
            // the last one wins: prefer '1.0', '1.1' keeps 1.1.
            if (expression instanceof ConstantExpression || expression instanceof GStringExpression) {
              String method = methodCallExpression.getMethod().getText();
              switch (method) {

                case "strictly":
                  VersionConstraint strictlyConstraint = new VersionConstraint(expression.getText());
                  addLocationInfo(strictlyConstraint, methodCallExpression);
                  lastDependency.getVersion().setStrictly(strictlyConstraint);
                  break;

                case "require":
                  VersionConstraint requireConstraint = new VersionConstraint(expression.getText());
                  addLocationInfo(requireConstraint, methodCallExpression);
                  lastDependency.getVersion().setRequire(requireConstraint);
                  break;

                case "prefer":
                  VersionConstraint preferConstraint = new VersionConstraint(expression.getText());
                  addLocationInfo(preferConstraint, methodCallExpression);
                  lastDependency.getVersion().setPrefer(preferConstraint);
                  break;

                case "reject":
                  // The reject list is created on the first reject call and keeps that call's
                  // position. Later values, from the same or following reject calls, are appended,
                  // so reject '1.1', '1.2' yields both.
                  if (lastDependency.getVersion().getReject() == null) {
                    ListVersionConstraint constraint = new ListVersionConstraint();
                    addLocationInfo(constraint, methodCallExpression);
                    lastDependency.getVersion().setReject(constraint);
                  }
                  lastDependency.getVersion().getReject().addValue(expression.getText());
                  break;
              }
            }
          }
        }
      }
    }
  }

  private void addLocationInfo(final LocationAware constraint, final Expression expression) {
    constraint.setLineNumber(expression.getLineNumber())
        .setColumnNumber(expression.getColumnNumber())
        .setLastLineNumber(expression.getLastLineNumber())
        .setLastColumnNumber(expression.getLastColumnNumber());
  }

  private void handleExpandedArtifactSyntax(final MethodCallExpression methodCallExpression) {
    if (lastDependency != null && isInArtifact() && isInDependencies()) {
      Expression arguments = methodCallExpression.getArguments();
      if (arguments instanceof ArgumentListExpression) {
        ArgumentListExpression argumentListExpression = (ArgumentListExpression) arguments;
        if (argumentListExpression.getExpressions().size() > 0) {
          // Only the first argument is used: classifier 'jdk8' inside artifact { } sets the
          // classifier to jdk8.
          Expression expression = argumentListExpression.getExpression(0);
          if (expression instanceof ConstantExpression || expression instanceof GStringExpression) {
            String method = methodCallExpression.getMethod().getText();
            if ("classifier".equals(method)) {
              lastDependency.setClassifier(expression.getText());
            }
            else if ("extension".equals(method)) {
              lastDependency.setExtension(expression.getText());
            }
          }
        }
      }
    }
  }

  /**
   * The arguments of file, project and exclude calls name no module dependency.
   */
  private boolean isInIgnoredCall() {
    // isFileDependency and isProjectDependency look only at the innermost call, while an exclude
    // anywhere above the node counts. So { exclude group: 'x' } under a dependency adds nothing.
    return isFileDependency() || isProjectDependency() || isInExcludeClause();
  }

  @Override
  public void visitArgumentlistExpression(final ArgumentListExpression argumentListExpression) {
    if (isInIgnoredCall()) {
      //ignore file, project and exclude expressions
      return; // prevent visiting children of ignored expressions
    }
    if (isInDependencies()) {
      List<Expression> expressions = argumentListExpression.getExpressions();
      for (Expression expression : expressions) {
        if (expression instanceof ConstantExpression || expression instanceof GStringExpression) {

          // Example: "org.acme:lib:1.0:jdk8@zip" splits into [org.acme, lib, 1.0, jdk8@zip]. A
          // plain version such as the '1.0' argument of strictly splits into one part and is not
          // taken as a dependency.
          String[] deps = expression.getText().split(":");
          if (deps.length >= 2) {
            // Inside implementation 'a:b' the stack ends with implementation, which becomes the
            // configuration name and is left out of the call path.
            ExternalDependency dependency = new ExternalDependency(model)
                .setGroup(deps[0])
                .setName(deps[1])
                .setConfigurationName(getHeadOfMethodStack())
                .setCallPath(getDependencyCallPath());
            if (deps.length == 2) {
              dependency.setVersion(new Version());
            }
            else {
              dependency.setVersion(new Version(deps[2]));
            }
            dependency.setLineNumber(expression.getLineNumber())
                .setColumnNumber(expression.getColumnNumber())
                .setLastLineNumber(expression.getLastLineNumber())
                .setLastColumnNumber(expression.getLastColumnNumber());

            if (deps.length >= 4) {
              // The fourth part holds the classifier and an optional extension after @: "jdk8@zip"
              // gives classifier jdk8 and extension zip, while "jdk8" gives only the classifier.
              String[] extras = deps[3].split("@");
              if (extras.length >= 1) {
                dependency.setClassifier(extras[0]);
              }
              if (extras.length == 2) {
                dependency.setExtension(extras[1]);
              }
            }
            model.addDependency(dependency);
            lastDependency = dependency;
          }

        }
      }
    }
    // Nested arguments are walked after lastDependency is set, so a closure such as { version {
    // strictly '1.0' } } in the same argument list refines the dependency just added.
    super.visitArgumentlistExpression(argumentListExpression);
  }

  @Override
  public void visitMapExpression(final MapExpression mapExpression) {
    // Every map expression under dependencies, other than the named arguments of a file, project or
    // exclude call, becomes a dependency, even when it lacks group or name; unknown keys are ignored.
    if (isInDependencies() && !isInIgnoredCall()) {
      List<MapEntryExpression> mapEntryExpressions = mapExpression.getMapEntryExpressions();
      // Example: implementation group: 'org', name: 'lib', version: libVer yields group org, name
      // lib, version $libVer and configuration implementation.
      ExternalDependency dependency = new ExternalDependency(model)
          .setConfigurationName(getHeadOfMethodStack())
          .setCallPath(getDependencyCallPath());
      for (MapEntryExpression mapEntryExpression : mapEntryExpressions) {
        String key = mapEntryExpression.getKeyExpression().getText();
        Expression valueExpression = mapEntryExpression.getValueExpression();
        String value = valueExpression.getText();
        if (valueExpression instanceof VariableExpression) {
          // A variable value gets a leading $, so version: libVer is stored as $libVer and cannot
          // be mistaken for the literal string libVer.
          value = "$" + value;
        }

        switch (key) {
          case "group":
            dependency.setGroup(value);
            break;
          case "name":
            dependency.setName(value);
            break;
          case "version":
            dependency.setVersion(new Version(value));
            break;
          case "classifier":
            dependency.setClassifier(value);
            break;
          case "ext":
            dependency.setExtension(value);
            break;
        }
      }

      // The recorded position spans the whole map, not a single entry.
      dependency.setLineNumber(mapExpression.getLineNumber())
          .setColumnNumber(mapExpression.getColumnNumber())
          .setLastLineNumber(mapExpression.getLastLineNumber())
          .setLastColumnNumber(mapExpression.getLastColumnNumber());

      model.addDependency(dependency);
      lastDependency = dependency;
    }

    super.visitMapExpression(mapExpression);
  }

}
