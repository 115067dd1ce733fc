/*
 * Gson deserializer that maps a JSON integer to a ProgrammedTopUp.Status through fromInt.
 */
package com.vellevo.recarga.util;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.vellevo.recarga.entities.ProgrammedTopUp;

import java.lang.reflect.Type;

public class ProgrammedTopUpStatusDeserializer implements JsonDeserializer<ProgrammedTopUp.Status> {
    @Override
    public ProgrammedTopUp.Status deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        // A numeric JSON string such as "2" also works, because getAsInt parses string primitives.
        return ProgrammedTopUp.Status.fromInt(je.getAsInt());
    }
}
