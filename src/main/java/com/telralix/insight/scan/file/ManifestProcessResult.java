package com.telralix.insight.scan.file;

/**
 * What a manifest processor hands on: the manifest content to scan and the module to scan it for.
 */
public class ManifestProcessResult
{
  /**
   * Both fields are public and start null.
   */
  public String content;

  public ModuleScanRequest moduleScanRequest;
}
