/*
 * Gson deserializer that maps a JSON value to a ProgrammedTopUp.Period by passing its string form
 * to fromValue.
 */
package com.vellevo.recarga.util;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.vellevo.recarga.entities.ProgrammedTopUp;

import java.lang.reflect.Type;

public class ProgrammedTopUpPeriodDeserializer implements JsonDeserializer<ProgrammedTopUp.Period> {
    @Override
    public ProgrammedTopUp.Period deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        // A JSON number is also accepted, because getAsString returns its text, for example 7
        // becomes "7".
        return ProgrammedTopUp.Period.fromValue(je.getAsString());
    }
}
