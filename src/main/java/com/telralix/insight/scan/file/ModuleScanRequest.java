package com.telralix.insight.scan.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Asks a scan session to scan one module: its manifest file, base directory and, where known, its
 * dependency tree.
 */
public class ModuleScanRequest
{
  private final ScanSession scanSession;

  private String path;

  private String format;

  private TFile file;

  private File basedir;

  /**
   * Kept in the order they were added.
   */
  private final List<Dependency> dependencies = new ArrayList<>();

  public ModuleScanRequest(final ScanSession scanSession) {
    this.scanSession = scanSession;
  }

  /**
   * Path, format and file are set together; until then all three are null.
   */
  public void setModule(final String path, final String format, final TFile file) {
    this.path = path;
    this.format = format;
    this.file = file;
  }

  /**
   * Stays null when never set.
   */
  public void setBasedir(final File basedir) {
    this.basedir = basedir;
  }

  public void addDependency(final String purl, final boolean direct, final List<String> dependencyPurls) {
    dependencies.add(new Dependency(purl, direct, dependencyPurls));
  }

  public String getPath() {
    return path;
  }

  public String getFormat() {
    return format;
  }

  public TFile getFile() {
    return file;
  }

  public File getBasedir() {
    return basedir;
  }

  /**
   * The internal list, not a copy; changes to it change the request.
   */
  public List<Dependency> getDependencies() {
    return dependencies;
  }

  /**
   * One node of the dependency tree: a package, whether the module depends on it directly, and the
   * packages it depends on.
   */
  public static class Dependency
  {
    private final String purl;

    private final boolean direct;

    private final List<String> dependencyPurls;

    /**
     * Package-private, so only addDependency creates one outside this package.
     */
    Dependency(final String purl, final boolean direct, final List<String> dependencyPurls) {
      this.purl = purl;
      this.direct = direct;
      // The list is kept as passed, not copied, so later changes by the caller show here.
      this.dependencyPurls = dependencyPurls;
    }

    public String getPurl() {
      return purl;
    }

    public boolean isDirect() {
      return direct;
    }

    public List<String> getDependencyPurls() {
      return dependencyPurls;
    }
  }
}
