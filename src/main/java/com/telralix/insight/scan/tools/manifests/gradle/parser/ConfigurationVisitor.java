/*
 * Works in two steps that must run in this order. First, walking the script records a→b and a→c in
 * the model for each `a.extendsFrom b, c` inside a configurations block. Then
 * collectCompileScopeConfigurations marks a fixed set of Java compile configurations as compile
 * scope, plus every configuration reachable from them through those mappings.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.util.List;

import zz.org.codehaus.groovy.ast.expr.ArgumentListExpression;
import zz.org.codehaus.groovy.ast.expr.Expression;
import zz.org.codehaus.groovy.ast.expr.MethodCallExpression;
import zz.org.codehaus.groovy.ast.expr.VariableExpression;

/**
 * Visit configurations and determine which of the configurations are used in compile scope (vs. runtime, testCompile)
 * and define parent->child mappings of configurations that are extended.
 */
public class ConfigurationVisitor
    extends BaseCodeVisitor
{

  public ConfigurationVisitor(final BuildModel model) {
    super(model);
  }

  @Override
  public void childVisitMethodCallExpression(final MethodCallExpression methodCallExpression) {
    if (isInConfigurations()) {
      String method = methodCallExpression.getMethod().getText();
      if ("extendsFrom".equals(method)) {
        Expression objectExpression = methodCallExpression.getObjectExpression();
        // Only a bare name such as `compile` counts as the receiver; other receivers are skipped,
        // as is any argument that is not a plain variable.
        if (objectExpression instanceof VariableExpression) {
          VariableExpression variableExpression = (VariableExpression) objectExpression;
          String variable = variableExpression.getName();
          Expression arguments = methodCallExpression.getArguments();
          if (arguments instanceof ArgumentListExpression) {
            ArgumentListExpression argumentList = (ArgumentListExpression) arguments;
            for (Expression expression : argumentList) {
              if (expression instanceof VariableExpression) {
                VariableExpression varExpression = (VariableExpression) expression;
                String value = varExpression.getName();
                model.addConfigurationMapping(variable, value);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Seeds of compile scope; each is added to the model whether or not the script mentions it.
   */
  private String[] javaCompileConfigurations = {
      "api", "apiElements", "compileClasspath", "implementation", "compileOnly", "compileOnlyApi", "compile"
  };

  public void collectCompileScopeConfigurations() {
    for (String compileConfiguration : javaCompileConfigurations) {
      model.addCompileScopeConfiguration(compileConfiguration);
      addParentConfigurations(compileConfiguration);
    }
  }

  private void addParentConfigurations(final String configName) {
    // Depth-first: with compile→[myConf] and myConf→[base], starting from compile marks myConf and
    // then base; a configuration with no entry in the map ends the recursion.
    if (model.getConfigurationMap().containsKey(configName)) {
      List<String> names = model.getConfigurationMap().get(configName);
      for (String name : names) {
        model.addCompileScopeConfiguration(name);
        addParentConfigurations(name);
      }
    }
  }
}
