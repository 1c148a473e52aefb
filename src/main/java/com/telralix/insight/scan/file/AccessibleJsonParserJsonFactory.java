/*
 * Subclasses Jackson's JsonFactory so that each createParser overload records the parser it builds
 * in one shared field before returning it. This lets code that hands the factory to another
 * component reach the parser that component created. Every override delegates to the superclass
 * with unchanged arguments, then stores and returns the result. The field holds only the most
 * recent parser, so creating a second parser replaces the first.
 */
package com.telralix.insight.scan.file;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import zz.com.fasterxml.jackson.core.JsonFactory;
import zz.com.fasterxml.jackson.core.JsonParser;

/**
 * Extend the Jackson JsonFactory class to expose the most recently created JsonParser instance via {@link #getParser()}.
 */
public class AccessibleJsonParserJsonFactory extends JsonFactory {

    /**
     * Set by every createParser overload; null until the first call, and overwritten by each later
     * call.
     */
    private JsonParser jsonParser;

    /**
     * Gives the parser from the latest createParser call on this instance, or null if none has
     * been made yet; call it after the consumer has created its parser.
     */
    public JsonParser getParser() {
        return jsonParser;
    }

    @Override
    public JsonParser createParser(File f) throws IOException {
        // Same store-then-return step as every overload below, so whichever source type a consumer
        // uses, getParser sees it.
        this.jsonParser = super.createParser(f);
        return this.jsonParser;
    }

    @Override
    public JsonParser createParser(URL src) throws IOException {
        this.jsonParser = super.createParser(src);
        return this.jsonParser;
    }

    @Override
    public JsonParser createParser(InputStream in) throws IOException {
        this.jsonParser = super.createParser(in);
        return this.jsonParser;
    }

    @Override
    public JsonParser createParser(Reader r) throws IOException {
        this.jsonParser = super.createParser(r);
        return this.jsonParser;
    }

    @Override
    public JsonParser createParser(byte[] data) throws IOException {
        this.jsonParser = super.createParser(data);
        return this.jsonParser;
    }

    @Override
    public JsonParser createParser(byte[] data, int offset, int len) throws IOException {
        this.jsonParser = super.createParser(data, offset, len);
        return this.jsonParser;
    }

    @Override
    public JsonParser createParser(String content) throws IOException {
        this.jsonParser = super.createParser(content);
        return this.jsonParser;
    }

    @Override
    public JsonParser createParser(char[] content) throws IOException {
        this.jsonParser = super.createParser(content);
        return this.jsonParser;
    }

    @Override
    public JsonParser createParser(char[] content, int offset, int len) throws IOException {
        this.jsonParser = super.createParser(content, offset, len);
        return this.jsonParser;
    }

    /**
     * DataInput overload follows the same pattern, so no createParser entry point bypasses the
     * stored field.
     */
    @Override
    public JsonParser createParser(DataInput in) throws IOException {
        this.jsonParser = super.createParser(in);
        return this.jsonParser;
    }
}
