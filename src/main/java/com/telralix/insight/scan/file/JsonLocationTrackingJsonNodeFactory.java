/*
 * Wraps another JsonNodeFactory so that each node built through these overrides is recorded, keyed
 * by object identity, against the location its parser reports at the moment of creation. Each
 * override delegates construction to the wrapped factory and then passes the result through
 * addJsonLocation, which asks the shared AccessibleJsonParserJsonFactory for its current parser.
 * JsonValidator installs this factory in its ObjectMapper's deserialization config. It later looks
 * up the nodes named in schema validation messages to attach line and column numbers.
 */
package com.telralix.insight.scan.file;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.IdentityHashMap;

import zz.com.fasterxml.jackson.core.JsonLocation;
import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.node.ArrayNode;
import zz.com.fasterxml.jackson.databind.node.BinaryNode;
import zz.com.fasterxml.jackson.databind.node.BooleanNode;
import zz.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import zz.com.fasterxml.jackson.databind.node.NullNode;
import zz.com.fasterxml.jackson.databind.node.NumericNode;
import zz.com.fasterxml.jackson.databind.node.ObjectNode;
import zz.com.fasterxml.jackson.databind.node.TextNode;
import zz.com.fasterxml.jackson.databind.node.ValueNode;
import zz.com.fasterxml.jackson.databind.util.RawValue;

/**
 * Keeps track of {@link JsonLocation}s where {@link JsonNode}s were created.
 */
public class JsonLocationTrackingJsonNodeFactory
        extends JsonNodeFactory {
    /**
     * Does the actual node construction; this class adds no behaviour beyond recording locations.
     */
    private final JsonNodeFactory jsonNodeFactory;
    /**
     * Shared with the ObjectMapper that reads the JSON, so its current parser is the one producing
     * the nodes built here.
     */
    private final AccessibleJsonParserJsonFactory accessibleJsonParserJsonFactory;
    /**
     * Identity keys keep separate entries for nodes that are equal by content but sit at different
     * places in the input, such as two identical strings. Entries are never removed, so locations
     * from every tree read through this instance stay held.
     */
    private final IdentityHashMap<JsonNode, JsonLocation> jsonLocationByJsonNode;

    public JsonLocationTrackingJsonNodeFactory(
            final JsonNodeFactory jsonNodeFactory,
            final AccessibleJsonParserJsonFactory accessibleJsonParserJsonFactory) {
        this.jsonNodeFactory = jsonNodeFactory;
        this.accessibleJsonParserJsonFactory = accessibleJsonParserJsonFactory;
        this.jsonLocationByJsonNode = new IdentityHashMap<>();
    }

    /**
     * Returns null for any node this factory did not create. In that case JsonValidator leaves
     * line and column null.
     */
    public JsonLocation getJsonLocation(final JsonNode jsonNode) {
        return jsonLocationByJsonNode.get(jsonNode);
    }

    /**
     * The type parameter lets each override return the delegate's node with its concrete type
     * unchanged.
     */
    private <T extends JsonNode> T addJsonLocation(final T jsonNode) {
        // The location is read when the node is created, so this depends on node creation
        // happening during a read by a parser from that factory.
        JsonLocation jsonLocation = accessibleJsonParserJsonFactory.getParser().currentLocation();
        // A later put for the same instance replaces the earlier location.
        jsonLocationByJsonNode.put(jsonNode, jsonLocation);
        return jsonNode;
    }

    @Override
    public BooleanNode booleanNode(final boolean v) {
        return addJsonLocation(jsonNodeFactory.booleanNode(v));
    }

    @Override
    public NullNode nullNode() {
        return addJsonLocation(jsonNodeFactory.nullNode());
    }

    @Override
    public NumericNode numberNode(final byte v) {
        return addJsonLocation(jsonNodeFactory.numberNode(v));
    }

    @Override
    public ValueNode numberNode(final Byte value) {
        return addJsonLocation(jsonNodeFactory.numberNode(value));
    }

    @Override
    public NumericNode numberNode(final short v) {
        return addJsonLocation(jsonNodeFactory.numberNode(v));
    }

    @Override
    public ValueNode numberNode(final Short value) {
        return addJsonLocation(jsonNodeFactory.numberNode(value));
    }

    @Override
    public NumericNode numberNode(final int v) {
        return addJsonLocation(jsonNodeFactory.numberNode(v));
    }

    @Override
    public ValueNode numberNode(final Integer value) {
        return addJsonLocation(jsonNodeFactory.numberNode(value));
    }

    @Override
    public NumericNode numberNode(final long v) {
        return addJsonLocation(jsonNodeFactory.numberNode(v));
    }

    @Override
    public ValueNode numberNode(final Long value) {
        return addJsonLocation(jsonNodeFactory.numberNode(value));
    }

    @Override
    public ValueNode numberNode(final BigInteger v) {
        return addJsonLocation(jsonNodeFactory.numberNode(v));
    }

    @Override
    public NumericNode numberNode(final float v) {
        return addJsonLocation(jsonNodeFactory.numberNode(v));
    }

    @Override
    public ValueNode numberNode(final Float value) {
        return addJsonLocation(jsonNodeFactory.numberNode(value));
    }

    @Override
    public NumericNode numberNode(final double v) {
        return addJsonLocation(jsonNodeFactory.numberNode(v));
    }

    @Override
    public ValueNode numberNode(final Double value) {
        return addJsonLocation(jsonNodeFactory.numberNode(value));
    }

    @Override
    public ValueNode numberNode(final BigDecimal v) {
        return addJsonLocation(jsonNodeFactory.numberNode(v));
    }

    @Override
    public TextNode textNode(final String text) {
        return addJsonLocation(jsonNodeFactory.textNode(text));
    }

    @Override
    public BinaryNode binaryNode(final byte[] data) {
        return addJsonLocation(jsonNodeFactory.binaryNode(data));
    }

    @Override
    public BinaryNode binaryNode(final byte[] data, final int offset, final int length) {
        // Offset and length go to the wrapped factory unchanged; only the resulting node is
        // recorded.
        return addJsonLocation(jsonNodeFactory.binaryNode(data, offset, length));
    }

    @Override
    public ValueNode pojoNode(final Object pojo) {
        return addJsonLocation(jsonNodeFactory.pojoNode(pojo));
    }

    @Override
    public ValueNode rawValueNode(final RawValue value) {
        return addJsonLocation(jsonNodeFactory.rawValueNode(value));
    }

    /**
     * Containers are recorded like scalar nodes, so a validation message that points at a whole
     * array or object can also be given a position.
     */
    @Override
    public ArrayNode arrayNode() {
        return addJsonLocation(jsonNodeFactory.arrayNode());
    }

    @Override
    public ArrayNode arrayNode(final int capacity) {
        return addJsonLocation(jsonNodeFactory.arrayNode(capacity));
    }

    @Override
    public ObjectNode objectNode() {
        return addJsonLocation(jsonNodeFactory.objectNode());
    }
}
