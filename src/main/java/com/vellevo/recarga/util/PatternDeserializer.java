/*
 * Gson deserializer that compiles a JSON string into a regex Pattern.
 */
package com.vellevo.recarga.util;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.regex.Pattern;

public class PatternDeserializer implements JsonDeserializer<Pattern> {
	@Override
	public Pattern deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		// A string that is not a valid regex makes Pattern.compile throw PatternSyntaxException.
		return Pattern.compile(je.getAsString());
	}
}
