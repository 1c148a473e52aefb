/*
 * Reads a Conda spec file and returns a pair: whether it is an explicit spec, and the filtered
 * output. Explicit specs, with package URLs after @EXPLICIT, become a CycloneDX SBOM JSON string
 * of REQUIRED library components with Conda package URLs. Non-explicit specs, with
 * name=version=build lines, are cut down to name=version lines joined by newlines. Both paths drop
 * blank lines, comments and any dependency whose name FileVisitor.includeResourceName rejects.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.CondaDependency;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.tuple.Pair;
import zz.org.cyclonedx.model.Component;

/**
 * Scans Conda metadata / spec files for dependencies.
 */
public class CondaProcessor {

    private final FileVisitor fileVisitor;
    private final Logger log;

    private static final String EXPLICIT_LINE = "@EXPLICIT";

    /**
     * Matches lines with at least three '='-separated parts, for example numpy=1.21.2=py39_0; only
     * matches() is used, so the named groups serve just as structure.
     */
    private static final Pattern CONDA_NON_EXPLICIT_PATTERN = Pattern.compile("(?<name>.+)=(?<version>.+)=(?<build>.+)$");

    public CondaProcessor(final FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
    }

    /**
     * The boolean tells the caller how to read the string: SBOM JSON when true, plain spec text
     * when false.
     */
    public Pair<Boolean, String> process(final TFile condaFile)
    {
        log.debug("Processing Conda file: {}", condaFile.getAbsolutePath());

        final List<String> lines = FileUtils.readLines(condaFile);

        boolean isExplicitSpecFile = isExplicitSpecFile(lines);

        return Pair.of(
                isExplicitSpecFile,
                isExplicitSpecFile
                        ? processExplicitSpecFile(lines)
                        : processNonExplicitSpecFile(lines));
    }

    /**
     * Lines that CondaDependency.fromUrl cannot parse, or whose names are excluded, are dropped
     * without error. Any checked failure while writing the SBOM is rethrown as a RuntimeException.
     */
    private String processExplicitSpecFile(final List<String> lines)
    {
        List<Component> components = new ArrayList<>();

        for (String line : lines) {
            line = line.trim();

            if (line.isEmpty()) continue;

            // Skip comment or '@EXPLICIT' line
            if (canBeSkipped(line)) continue;

            CondaDependency dependency = CondaDependency.fromUrl(line);

            if (dependency == null || isSensitive(dependency)) continue;

            addComponent(dependency, components);
        }

        try {
            return SbomUtils.createSbomJsonString(components);
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Edits the list read from the file in place through the iterator: blank, comment, unparsable
     * and excluded lines are removed, and each kept line is replaced by its name=version prefix.
     * The list returned by FileUtils.readLines must therefore support remove and set.
     */
    private String processNonExplicitSpecFile(final List<String> lines)
    {
        for (ListIterator<String> iter = lines.listIterator(); iter.hasNext();) {
            String line = iter.next().trim();

            if (line.isEmpty() || isComment(line)) {
                iter.remove();
                continue;
            }

            String dependencyLine = getDependencyLine(line);
            CondaDependency dependency = CondaDependency.fromString(dependencyLine);

            if (dependency == null || isSensitive(dependency)) {
                iter.remove();
            } else {
                iter.set(dependencyLine);
            }
        }

        return toString(lines);
    }

    /**
     * If the package URL cannot be built, the error is logged at debug level and the dependency is
     * left out of the SBOM.
     */
    private void addComponent(CondaDependency dependency, List<Component> components)
    {
        try {
            Component component = SbomUtils.createLibraryComponent(dependency.getName(), dependency.getVersion());
            component.setPurl(SbomUtils.createCondaPackageUrl(
                    dependency.getChannel(),
                    dependency.getSubdir(),
                    dependency.getName(),
                    dependency.getVersion(),
                    dependency.getBuild(),
                    dependency.getType()));
            component.setScope(Component.Scope.REQUIRED);
            components.add(component);
        } catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the file conda.txt", e);
        }
    }

    private boolean isExplicitSpecFile(final List<String> lines)
    {
        for (String rawLine: lines) {
            String line = rawLine.trim();
            Matcher matcher = CONDA_NON_EXPLICIT_PATTERN.matcher(line);
            if (EXPLICIT_LINE.equals(line)) {
                // An '@EXPLICIT' line before any non-explicit spec line marks an explicit spec file
                return true;
            } else if (matcher.matches()) {
                // If non explicit spec pattern matches, it's a non-explicit spec file
                return false;
            }
        }
        return false;
    }

    private boolean isComment(String line)
    {
        return line.startsWith("#");
    }

    private boolean canBeSkipped(String line)
    {
        return line.startsWith(EXPLICIT_LINE) || isComment(line);
    }

    /**
     * Keeps the text before the second '='. numpy=1.21.2=py39_0 becomes numpy=1.21.2, numpy=1.21.2
     * stays unchanged, and numpy with no '=' becomes an empty string.
     */
    private String getDependencyLine(String line)
    {
        int firstIndexOfSeparator = line.indexOf("=");

        if (firstIndexOfSeparator < 0) {
            return "";
        }

        int secondIndexOfSeparator = line.indexOf("=", firstIndexOfSeparator + 1);

        if(secondIndexOfSeparator < 0) {
            return line;
        }

        return line.substring(0, secondIndexOfSeparator);
    }

    /**
     * Exclusion is decided by name only; version, build and channel play no part.
     */
    private boolean isSensitive(final CondaDependency dependency)
    {
        if (!fileVisitor.includeResourceName(dependency.getName())) {
            log.debug("Not including Conda dependency '{}'.", dependency);
            return true;
        }
        return false;
    }

    /**
     * Each line is followed by '\n', including the last, so an empty list gives an empty string.
     */
    private String toString(List<String> lines)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : lines) {
            stringBuilder.append(line).append('\n');
        }
        return stringBuilder.toString();
    }
}
