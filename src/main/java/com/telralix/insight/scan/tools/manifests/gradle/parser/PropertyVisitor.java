/*
 * Records each simple assignment of a literal or GString as a Property in the model, with its
 * name, text value, enclosing call path and source position. Examples are ext.foo = '1.0', def bar
 * = "x", or foo = '1' inside ext { }.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;

import zz.org.codehaus.groovy.ast.expr.BinaryExpression;
import zz.org.codehaus.groovy.ast.expr.ConstantExpression;
import zz.org.codehaus.groovy.ast.expr.DeclarationExpression;
import zz.org.codehaus.groovy.ast.expr.Expression;
import zz.org.codehaus.groovy.ast.expr.GStringExpression;

public class PropertyVisitor
    extends BaseCodeVisitor
{
  public PropertyVisitor(final BuildModel model) {
    super(model);
  }

  @Override
  public void visitDeclarationExpression(final DeclarationExpression expression) {
    // Neither override calls super, so the operands of an assignment are not walked. A chained a =
    // b = '1' records nothing, since its right side is itself a binary expression.
    processBinaryExpression(expression);
  }

  @Override
  public void visitBinaryExpression(final BinaryExpression expression) {
    processBinaryExpression(expression);
  }

  private void processBinaryExpression(final BinaryExpression expression) {
    Expression leftExpression = expression.getLeftExpression();
    Expression rightExpression = expression.getRightExpression();
    if (expression.getOperation().getText().equals("=") && (rightExpression instanceof ConstantExpression || rightExpression instanceof GStringExpression)) {
      String name = leftExpression.getText();
      // Strips the prefix, so ext.foo becomes foo; an ext in the call path is removed separately
      // by getPropertyCallPath.
      if (name.startsWith("ext.")) {
        name = name.substring(4);
      }
      Property property = new Property(model)
          .setName(name)
          .setValue(rightExpression.getText())
          .setCallPath(getPropertyCallPath());
      property.setLineNumber(expression.getLineNumber())
          .setColumnNumber(expression.getColumnNumber())
          .setLastLineNumber(expression.getLastLineNumber())
          .setLastColumnNumber(expression.getLastColumnNumber());
      model.addProperty(property);
    }
  }

}
