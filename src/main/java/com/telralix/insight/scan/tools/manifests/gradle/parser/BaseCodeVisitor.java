/*
 * Base for the Groovy AST visitors that read a Gradle build script. During a walk it keeps a stack
 * of the names of the enclosing method calls. Subclasses query that stack to tell which block
 * (dependencies, configurations, exclude, version...) a node sits in and to build dotted call
 * paths. They react to each call through the childVisitMethodCallExpression hook.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.util.Deque;
import java.util.LinkedList;

import zz.org.codehaus.groovy.ast.CodeVisitorSupport;
import zz.org.codehaus.groovy.ast.expr.MethodCallExpression;

public abstract class BaseCodeVisitor
    extends CodeVisitorSupport
{
  protected final BuildModel model;

  public BaseCodeVisitor(final BuildModel model) {
    this.model = model;
  }

  /**
   * Outermost call first; the last element is the innermost call currently being visited.
   */
  private final Deque<String> methodStack = new LinkedList<>();

  @Override
  public void visitMethodCallExpression(final MethodCallExpression methodCallExpression) {
    String method = methodCallExpression.getMethod().getText();
    addToMethodStack(method);
    // The name is pushed before the hook runs, so inside the hook the last element is this call
    // itself, and it is popped only after the call's children have been walked.
    childVisitMethodCallExpression(methodCallExpression);
    super.visitMethodCallExpression(methodCallExpression);
    removeFromMethodStack();
  }

  protected void childVisitMethodCallExpression(final MethodCallExpression methodCallExpression) {
    //empty
  }

  protected String getPropertyCallPath() {
    // Example: [subprojects, ext] joins to "subprojects.ext" and is cut at its last ".ext" to
    // "subprojects"; [ext] alone gives an empty string.
    String scope = String.join(".", methodStack);
    if (scope.equals("ext")) {
      return "";
    }
    int lastIndex = scope.lastIndexOf(".ext");

    if (lastIndex > -1) {
      scope = scope.substring(0, lastIndex);
    }

    return scope;
  }

  protected String getDependencyCallPath() {
    // Drops the innermost call, such as the configuration name: [subprojects, dependencies,
    // implementation] gives "subprojects.dependencies". The name is then pushed back, leaving the
    // stack as it was.
    String head = removeFromMethodStack();
    String scope = String.join(".", methodStack);
    addToMethodStack(head);

    return scope;
  }

  protected void addToMethodStack(final String method) {
    methodStack.addLast(method);
  }

  protected String removeFromMethodStack() {
    return methodStack.removeLast();
  }

  protected String getHeadOfMethodStack() {
    return methodStack.getLast();
  }

  protected boolean isInDependencies() {
    return methodStack.contains("dependencies");
  }

  protected boolean isInArtifact() {
    return methodStack.contains("artifact");
  }

  protected boolean isInVersion() {
    return methodStack.contains("version");
  }

  protected boolean isFileDependency() {
    return isInDependencies() && ("files".equals(methodStack.getLast()) || "fileTree".equals(methodStack.getLast()));
  }

  protected boolean isProjectDependency() {
    return isInDependencies() && "project".equals(methodStack.getLast());
  }

  protected boolean isInExcludeClause() {
    return methodStack.contains("exclude");
  }

  protected boolean isInConfigurations() {
    return methodStack.contains("configurations");
  }
}
