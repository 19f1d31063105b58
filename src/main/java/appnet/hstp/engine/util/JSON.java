/*
 * Wraps one static Jackson ObjectMapper. It parses text or bytes into a type, writes any value as
 * a JSON string, and converts between object shapes without going through text.
 */
package appnet.hstp.engine.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON conversions over one shared ObjectMapper. Null text gives null.
 */
public class JSON {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static <T> T fromJson(String json, Class<T> type) throws IOException {
        return json == null ? null : mapper.readValue(json, type);
    }

    public static <T> T fromJson(byte[] json, Class<T> type) throws IOException {
        return json == null ? null : mapper.readValue(json, type);
    }

    public static String toJson(Object value) throws JsonProcessingException {
        return mapper.writeValueAsString(value);
    }

    /**
     * Converts through Jackson's tree model, for example a Map into a bean, and throws
     * IllegalArgumentException when the shapes do not fit.
     */
    public static <T> T convertTo(Object value, Class<T> type) {
        return mapper.convertValue(value, type);
    }

}
