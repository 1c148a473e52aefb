/*
 * Exercises the CycloneDX JSON parser, which reports schema errors with source positions. A helper
 * builds a small BOM whose only component type is a parameter, so "library" gives a valid document
 * and "gadget" a schema violation at a known spot. The tests cover parsing from a file and from
 * bytes, and the line, column and path carried by a validation error. They also cover failures on
 * truncated or missing input, and show that positions exist only when the validator parses the
 * bytes itself.
 */
package com.telralix.insight.scan.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.org.cyclonedx.Version;
import zz.org.cyclonedx.exception.ParseException;
import zz.org.cyclonedx.model.Bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonLocationTrackingParserTest {
    private static String bom(final String componentType) {
        return "{\n"
                + "  \"bomFormat\": \"CycloneDX\",\n"
                + "  \"specVersion\": \"1.5\",\n"
                + "  \"components\": [\n"
                + "    {\n"
                + "      \"type\": \"" + componentType + "\",\n"
                + "      \"name\": \"left-pad\",\n"
                + "      \"version\": \"1.3.0\"\n"
                + "    }\n"
                + "  ]\n"
                + "}\n";
    }

    private final JsonLocationTrackingParser parser = new JsonLocationTrackingParser();

    @Test
    void parsesABomFromAFileAndFromBytes(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("bom.json"), bom("library")).toFile();

        Bom fromFile = parser.parse(file);
        Bom fromBytes = parser.parse(bom("library").getBytes(StandardCharsets.UTF_8));

        assertEquals("left-pad", fromFile.getComponents().get(0).getName());
        assertEquals("1.3.0", fromBytes.getComponents().get(0).getVersion());
        assertTrue(parser.isValid(file));
        // The Reader overload takes an explicit schema version, here 1.5, matching the document's
        // specVersion.
        assertTrue(parser.isValid(new StringReader(bom("library")), Version.VERSION_15));
    }

    @Test
    void schemaErrorKnowsItsLineColumnAndPath() throws IOException {
        // Schema errors come back as a list rather than being thrown; each ParseException wraps a
        // ValidationException that holds the position.
        List<ParseException> errors = parser.validate(
                new ByteArrayInputStream(bom("gadget").getBytes(StandardCharsets.UTF_8)));

        assertEquals(1, errors.size());
        ValidationException cause = assertInstanceOf(ValidationException.class, errors.get(0).getCause());
        assertEquals(6, cause.getLine());
        assertEquals(23, cause.getColumn());
        assertEquals("$.components[0].type", cause.getPath());
        // The wrapper reuses the cause's message: the JSON path, a colon, the schema text, then
        // the line and column in parentheses.
        assertEquals(cause.getMessage(), errors.get(0).getMessage());
        assertTrue(cause.getMessage().startsWith("$.components[0].type: "), cause.getMessage());
        assertTrue(cause.getMessage().endsWith(" (line 6, column 23)"), cause.getMessage());
    }

    @Test
    void unreadableInputThrows() {
        byte[] broken = "{\"bomFormat\": ".getBytes(StandardCharsets.UTF_8);

        assertThrows(ParseException.class, () -> parser.parse(broken));
        assertThrows(ParseException.class, () -> parser.parse(new File("no-such-bom.json")));
        // For the same truncated bytes, parse throws ParseException but validate throws
        // IOException instead of returning an error list.
        assertThrows(IOException.class, () -> parser.validate(broken));
    }

    @Test
    void onlyNodesReadByTheValidatorsMapperHaveALocation() throws IOException {
        JsonValidator validator = new JsonValidator();
        ObjectMapper plainMapper = new ObjectMapper();

        // Passing the stream lets the validator parse with its own location-tracking mapper;
        // passing a tree already read by a plain mapper leaves the nodes without positions.
        ValidationException tracked = validator.validate(
                new ByteArrayInputStream(bom("gadget").getBytes(StandardCharsets.UTF_8)),
                parser.getJsonSchema(Version.VERSION_16, plainMapper)).get(0);
        ValidationException untracked = validator.validate(plainMapper.readTree(bom("gadget")),
                parser.getJsonSchema(Version.VERSION_16, plainMapper)).get(0);

        assertEquals(6, tracked.getLine());
        // Without a position, line and column are null, but the path and the schema message are
        // still filled in.
        assertNull(untracked.getLine());
        assertNull(untracked.getColumn());
        assertEquals("$.components[0].type", untracked.getPath());
        assertTrue(untracked.getMessage().startsWith("$.components[0].type: does not have a value in the enumeration"),
                untracked.getMessage());
    }
}
