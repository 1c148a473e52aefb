package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import zz.com.fasterxml.jackson.core.JsonLocation;
import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.com.networknt.schema.JsonSchema;
import zz.com.networknt.schema.ValidationMessage;

/**
 * Provides JSON validation features, including JSON line and column annotation.
 */
public class JsonValidator {
    private final ObjectMapper objectMapper;

    public JsonValidator() {
        this.objectMapper = createJsonLocationTrackingObjectMapper();
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Create an {@link ObjectMapper} which utilizes an {@link AccessibleJsonParserJsonFactory} to track
     * {@link JsonLocation}s where {@link JsonNode}s were created.
     */
    private static ObjectMapper createJsonLocationTrackingObjectMapper() {
        // The mapper and the node factory must share this parser factory, so the node factory can
        // ask it for the parser that is currently reading.
        AccessibleJsonParserJsonFactory accessibleJsonParserJsonFactory = new AccessibleJsonParserJsonFactory();
        ObjectMapper objectMapper = new ObjectMapper(accessibleJsonParserJsonFactory);
        JsonLocationTrackingJsonNodeFactory jsonLocationTrackingJsonNodeFactory =
                new JsonLocationTrackingJsonNodeFactory(
                        objectMapper.getDeserializationConfig().getNodeFactory(), accessibleJsonParserJsonFactory);
        // setConfig replaces only the deserialization config, so only nodes created while reading
        // are tracked.
        objectMapper.setConfig(objectMapper.getDeserializationConfig()
                .with(jsonLocationTrackingJsonNodeFactory));
        return objectMapper;
    }

    /**
     * Reads JSON from an {@link InputStream} and validates the JSON against a {@link JsonSchema}.
     *
     * @param inputStream supplies the JSON to validate.
     * @param schema      JSON schema to validate against.
     */
    public List<ValidationException> validate(final InputStream inputStream, final JsonSchema schema)
            throws IOException {
        return validate(objectMapper.readTree(inputStream), schema);
    }

    /**
     * Validates a parsed JSON document, represented by {@link JsonNode}, against a {@link JsonSchema}.
     *
     * @param jsonNode represents the parsed JSON document.
     * @param schema   JSON schema to validate against.
     */
    public List<ValidationException> validate(final JsonNode jsonNode, final JsonSchema schema) {
        Set<ValidationMessage> validationMessages = schema.validate(jsonNode);
        List<ValidationException> validationExceptions = new ArrayList<>();
        for (ValidationMessage validationMessage : validationMessages) {
            validationExceptions.add(getValidationException(validationMessage));
        }
        return validationExceptions;
    }

    private ValidationException getValidationException(final ValidationMessage validationMessage) {
        Integer line = null, column = null;
        // This cast relies on the mapper having been built by
        // createJsonLocationTrackingObjectMapper. A different node factory would throw
        // ClassCastException.
        JsonLocation jsonLocation = ((JsonLocationTrackingJsonNodeFactory) objectMapper.getNodeFactory())
                .getJsonLocation(validationMessage.getInstanceNode());
        // Line and column stay null for nodes the tracking factory did not create, such as a
        // JsonNode that was built elsewhere and passed to validate.
        if (jsonLocation != null) {
            line = jsonLocation.getLineNr();
            column = jsonLocation.getColumnNr();
        }
        // A null instance location yields a null path instead of the string "null".
        String path = Objects.toString(validationMessage.getInstanceLocation(), null);
        String message = validationMessage.getError();
        return new ValidationException(line, column, path, message, null);
    }
}
