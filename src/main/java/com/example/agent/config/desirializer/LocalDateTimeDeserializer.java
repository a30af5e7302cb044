/*
 * A Gson deserializer that turns a JSON string into a LocalDateTime, with no zone or offset
 * applied.
 */
package com.example.agent.config.desirializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.time.LocalDateTime;

/**
 * Reads a LocalDateTime from its ISO local text, e.g. 2026-03-05T14:07:09.
 */
public class LocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime> {
    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The element is read as a string; text not in ISO local form makes LocalDateTime.parse
        // throw DateTimeParseException.
        return LocalDateTime.parse(json.getAsString());
    }
}
