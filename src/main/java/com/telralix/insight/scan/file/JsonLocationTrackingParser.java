package com.telralix.insight.scan.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.org.apache.commons.io.IOUtils;
import zz.org.cyclonedx.CycloneDxSchema;
import zz.org.cyclonedx.Version;
import zz.org.cyclonedx.exception.ParseException;
import zz.org.cyclonedx.model.Bom;
import zz.org.cyclonedx.parsers.Parser;

/**
 * {@link Parser} for JSON-formatted CycloneDX files.
 * <p>
 * Uses the {@link ObjectMapper} of a {@link JsonValidator}, which tracks where {@link JsonNode}s were created,
 * hence allowing to determine line and column numbers for validation errors.
 */
public class JsonLocationTrackingParser
        extends CycloneDxSchema
        implements Parser {
    /**
     * This validator owns the location-tracking mapper, so both parsing and validation use the
     * same node factory and location map.
     */
    private final JsonValidator jsonValidator;
    private final ObjectMapper objectMapper;

    public JsonLocationTrackingParser() {
        this.jsonValidator = new JsonValidator();
        // Parsing and tree reading both go through this mapper, so every node read here is
        // recorded in the validator's location map.
        objectMapper = jsonValidator.getObjectMapper();
    }

    /**
     * Parse a CycloneDX JSON File and return a BOM model object
     *
     * @param file a File object to parse
     * @return a {@link Bom} object populated from the supplied File
     */
    @Override
    public Bom parse(final File file)
            throws ParseException {
        try {
            // Only IOException is wrapped here. A RuntimeException from binding propagates
            // unchanged, unlike the byte-array overload.
            return objectMapper.readValue(file, Bom.class);
        } catch (IOException e) {
            throw new ParseException("Unable to parse BOM from File", e);
        }
    }

    /**
     * Parse a CycloneDX JSON byte array and return a BOM model object
     *
     * @param bomBytes a byte[] to parse
     * @return a {@link Bom} object populated from the supplied byte array
     */
    @Override
    public Bom parse(final byte[] bomBytes)
            throws ParseException {
        try {
            // This overload also turns a RuntimeException into a ParseException, so callers
            // passing bytes see only ParseException.
            return objectMapper.readValue(bomBytes, Bom.class);
        } catch (RuntimeException | IOException e) {
            throw new ParseException("Unable to parse BOM from byte array", e);
        }
    }

    /**
     * Parse a CycloneDX JSON InputStream and return a BOM model object
     *
     * @param inputStream an InputStream object to parse
     * @return a {@link Bom} object populated from the supplied InputStream
     */
    @Override
    public Bom parse(final InputStream inputStream)
            throws ParseException {
        try {
            return objectMapper.readValue(inputStream, Bom.class);
        } catch (IOException e) {
            throw new ParseException("Unable to parse BOM from InputStream", e);
        }
    }

    /**
     * Parse a CycloneDX JSON Reader and return a BOM model object
     *
     * @param reader a Reader object to parse
     * @return a {@link Bom} object populated from the supplied Reader
     */
    @Override
    public Bom parse(final Reader reader)
            throws ParseException {
        try {
            return objectMapper.readValue(reader, Bom.class);
        } catch (IOException e) {
            throw new ParseException("Unable to parse BOM from Reader", e);
        }
    }

    @Override
    public List<ParseException> validate(final File file)
            throws IOException {
        // With no version given, validation uses the latest schema version.
        return validate(file, VERSION_LATEST);
    }

    @Override
    public List<ParseException> validate(final File file, final Version schemaVersion)
            throws IOException {
        // The file is decoded as UTF-8 before validation, the same as the InputStream path.
        return validate(zz.org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8),
                schemaVersion);
    }

    @Override
    public List<ParseException> validate(final byte[] bomBytes)
            throws IOException {
        return validate(bomBytes, VERSION_LATEST);
    }

    @Override
    public List<ParseException> validate(final byte[] bomBytes, final Version schemaVersion)
            throws IOException {
        // The bytes are decoded as UTF-8, the same as the File and InputStream overloads.
        return validate(new String(bomBytes, StandardCharsets.UTF_8), schemaVersion);
    }

    @Override
    public List<ParseException> validate(final Reader reader)
            throws IOException {
        return validate(reader, VERSION_LATEST);
    }

    @Override
    public List<ParseException> validate(final Reader reader, final Version schemaVersion)
            throws IOException {
        // The whole Reader is read to a string. It is not closed here; the caller keeps ownership.
        return validate(IOUtils.toString(reader), schemaVersion);
    }

    @Override
    public List<ParseException> validate(final InputStream inputStream)
            throws IOException {
        return validate(inputStream, VERSION_LATEST);
    }

    @Override
    public List<ParseException> validate(final InputStream inputStream, final Version schemaVersion)
            throws IOException {
        // The stream is read fully as UTF-8 and is not closed here.
        return validate(IOUtils.toString(inputStream, StandardCharsets.UTF_8), schemaVersion);
    }

    public List<ParseException> validate(final String bomString, final Version schemaVersion)
            throws IOException {
        // readTree must run on the tracking mapper so that the nodes handed to the schema have
        // recorded locations for line and column reporting.
        return validate(objectMapper.readTree(bomString), schemaVersion);
    }

    public List<ParseException> validate(final JsonNode bomJson, final Version schemaVersion)
            throws IOException {
        // The schema is loaded with a separate plain mapper, so schema nodes are not recorded in
        // the tracking map. Each ValidationException is kept as the cause of its ParseException.
        return jsonValidator.validate(bomJson, getJsonSchema(schemaVersion, new ObjectMapper())).stream()
                .map(e -> new ParseException(e.getMessage(), e))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isValid(final File file)
            throws IOException {
        // Valid means no validation errors. Unreadable input throws instead of returning false.
        return validate(file).isEmpty();
    }

    @Override
    public boolean isValid(final File file, final Version schemaVersion)
            throws IOException {
        return validate(file, schemaVersion).isEmpty();
    }

    @Override
    public boolean isValid(final byte[] bomBytes)
            throws IOException {
        return validate(bomBytes).isEmpty();
    }

    @Override
    public boolean isValid(final byte[] bomBytes, final Version schemaVersion)
            throws IOException {
        return validate(bomBytes, schemaVersion).isEmpty();
    }

    @Override
    public boolean isValid(final Reader reader)
            throws IOException {
        return validate(reader).isEmpty();
    }

    @Override
    public boolean isValid(final Reader reader, final Version schemaVersion)
            throws IOException {
        return validate(reader, schemaVersion).isEmpty();
    }

    @Override
    public boolean isValid(final InputStream inputStream)
            throws IOException {
        return validate(inputStream).isEmpty();
    }

    @Override
    public boolean isValid(final InputStream inputStream, final Version schemaVersion)
            throws IOException {
        return validate(inputStream, schemaVersion).isEmpty();
    }
}
