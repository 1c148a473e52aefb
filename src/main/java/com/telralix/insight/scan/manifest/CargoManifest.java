package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cargo.lock split into the lines before the first [[package]], one {@link CargoPackage} per
 * [[package]] block, and any later table kept as it is.
 */
public class CargoManifest
{
  private static final String PACKAGE_HEADER = "[[package]]";

  private final List<String> headerLines = new ArrayList<>();

  private final List<CargoPackage> packages = new ArrayList<>();

  private final List<String> trailerLines = new ArrayList<>();

  public static CargoManifest fromContents(final List<String> lines) {
    CargoManifest manifest = new CargoManifest();
    // lines of the package being read; null outside a [[package]] block
    List<String> packageLines = null;
    // Lines are kept as read; only the trimmed copy is used to spot table headers.
    for (String line : lines) {
      String trimmed = line.trim();
      // A [[package]] header always closes the open block and starts a new one; any other header
      // starting with '[' closes it, and the lines that follow go outside the packages.
      if (PACKAGE_HEADER.equals(trimmed) || (packageLines != null && trimmed.startsWith("["))) {
        manifest.addPackage(packageLines);
        packageLines = PACKAGE_HEADER.equals(trimmed) ? new ArrayList<>() : null;
      }
      // Outside a block, lines go to the header until the first package exists and to the trailer
      // after, so a table after the packages comes back at the end.
      if (packageLines != null) {
        packageLines.add(line);
      }
      else {
        (manifest.packages.isEmpty() ? manifest.headerLines : manifest.trailerLines).add(line);
      }
    }
    // Closes the last block when the file ends inside it.
    manifest.addPackage(packageLines);
    return manifest;
  }

  private void addPackage(final List<String> packageLines) {
    if (packageLines != null) {
      packages.add(new CargoPackage(packageLines));
    }
  }

  /**
   * The packages in file order; removing one removes its lines from {@link #toString()}.
   */
  public List<CargoPackage> getPackages() {
    return packages;
  }

  /**
   * The lock text of what is kept, each line ending with a newline.
   */
  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    headerLines.forEach(line -> stringBuilder.append(line).append('\n'));
    // Each package adds its own lines, each with its newline.
    packages.forEach(stringBuilder::append);
    trailerLines.forEach(line -> stringBuilder.append(line).append('\n'));
    return stringBuilder.toString();
  }
}
