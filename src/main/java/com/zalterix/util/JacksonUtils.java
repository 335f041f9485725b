/*
 * Wraps one shared ObjectMapper so JSON is read and written the same way everywhere. The reading
 * helpers turn null or unparsable input into null, while writing turns a failure into an unchecked
 * IllegalArgumentException.
 */
package com.zalterix.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;

/**
 * The app's one ObjectMapper. Unknown properties are skipped, so objects can be read from JSON
 * that carries more than their fields.
 */
public class JacksonUtils {
    /**
     * configure returns the same mapper, so the setting is in place before any other class can
     * reach the field; changing the config later would affect every caller.
     */
    public static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ArrayNode createArrayNode() {
        return mapper.createArrayNode();
    }

    /**
     * Null for null or unreadable input.
     */
    public static <T> T readAs(String json, Class<T> clz) {
        if (json == null) return null;
        try {
            return mapper.readValue(json, clz);
        } catch (IOException e) {
            return null;
        }
    }

    public static String writeAsString(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Wrapped unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads json with the given deserializer; null for null or unreadable input.
     */
    public static <T> T readUsing(String json, JsonDeserializer<T> deserializer) {
        if (json == null) return null;
        // try-with-resources closes the parser on every path, including a failed deserialize.
        try (JsonParser parser = mapper.getFactory().createParser(json)) {
            // deserialize expects the parser to sit on the value's first token, so the parser is
            // advanced onto it before the call.
            parser.nextToken();
            // A fresh context built from the mapper's own config makes the deserializer see the
            // same settings, including skipped unknown properties.
            DefaultDeserializationContext context = ((DefaultDeserializationContext) mapper.getDeserializationContext())
                    .createInstance(mapper.getDeserializationConfig(), parser, mapper.getInjectableValues());
            return deserializer.deserialize(parser, context);
        } catch (IOException e) {
            return null;
        }
    }
}
