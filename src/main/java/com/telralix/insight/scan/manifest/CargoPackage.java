package com.telralix.insight.scan.manifest;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One [[package]] block of a Cargo.lock, kept line for line; its name comes from its
 * {@code name = "..."} line.
 */
public class CargoPackage
{
  /**
   * find() with ^ takes only a line that begins, after blanks, with name, e.g. name = "foo" gives
   * foo; a quoted dependency entry doesn't match.
   */
  private static final Pattern NAME_PATTERN = Pattern.compile("^\\s*name\\s*=\\s*\"([^\"]*)\"");

  private final String name;

  private final List<String> lines;

  public CargoPackage(final List<String> lines) {
    this.lines = lines;
    // The first matching line wins; null when the block has none.
    this.name = lines.stream()
        .map(NAME_PATTERN::matcher)
        .filter(Matcher::find)
        .map(matcher -> matcher.group(1))
        .findFirst()
        .orElse(null);
  }

  public String getName() {
    return name;
  }

  /**
   * The block's text, each line ending with a newline.
   */
  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    lines.forEach(line -> stringBuilder.append(line).append('\n'));
    return stringBuilder.toString();
  }
}
