package com.telralix.insight.scan.manifest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Conda package, read from a line of an explicit spec file (a package URL) or of a plain spec
 * file ("name=version").
 */
public class CondaDependency
{
  /**
   * .../channel/subdir/name-version-build.type[#md5]; the name may hold '-', the version and the
   * build may not.
   */
  private static final Pattern URL_PATTERN = Pattern.compile(
      "^.+/(?<channel>[^/]+)/(?<subdir>[^/]+)/(?<name>[^/]+)-(?<version>[^/-]+)-(?<build>[^/-]+)"
          + "\\.(?<type>tar\\.bz2|conda)(#.*)?$");

  /**
   * Exactly one '=' and no blanks in the version: "foo=1.0" matches, while "foo=1.0=py_0" and
   * "foo==1.0" do not.
   */
  private static final Pattern NAME_VERSION_PATTERN = Pattern.compile("^(?<name>[\\w.-]+)=(?<version>[^=\\s]+)$");

  private final String channel;

  private final String subdir;

  private final String name;

  private final String version;

  private final String build;

  private final String type;

  private CondaDependency(
      final String channel,
      final String subdir,
      final String name,
      final String version,
      final String build,
      final String type)
  {
    this.channel = channel;
    this.subdir = subdir;
    this.name = name;
    this.version = version;
    this.build = build;
    this.type = type;
  }

  /**
   * Null for a line that is not a package URL.
   */
  public static CondaDependency fromUrl(final String line) {
    // Trimmed first, so surrounding blanks don't prevent a match.
    Matcher matcher = URL_PATTERN.matcher(line.trim());
    if (!matcher.matches()) {
      return null;
    }
    // e.g. .../main/linux-64/foo-bar-1.0-py_0.conda gives channel main, subdir linux-64, name
    // foo-bar, version 1.0, build py_0, type conda.
    return new CondaDependency(matcher.group("channel"), matcher.group("subdir"), matcher.group("name"),
        matcher.group("version"), matcher.group("build"), matcher.group("type"));
  }

  /**
   * Null for a line that is not "name=version".
   */
  public static CondaDependency fromString(final String line) {
    Matcher matcher = NAME_VERSION_PATTERN.matcher(line.trim());
    if (!matcher.matches()) {
      return null;
    }
    // Channel, subdir, build and type stay null for this form.
    return new CondaDependency(null, null, matcher.group("name"), matcher.group("version"), null, null);
  }

  public String getChannel() {
    return channel;
  }

  public String getSubdir() {
    return subdir;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getBuild() {
    return build;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    // e.g. "foo=1.0=py_0 (main/linux-64, conda)" from a URL line, and "foo=1.0" from a
    // name=version line.
    return name + "=" + version + (build == null ? "" : "=" + build)
        + (channel == null ? "" : " (" + channel + "/" + subdir + ", " + type + ")");
  }
}
