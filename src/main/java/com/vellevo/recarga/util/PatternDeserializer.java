package com.vellevo.recarga.util;

import com.google.gson.JsonParseException;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.k;

import java.lang.reflect.Type;
import java.util.regex.Pattern;

public class PatternDeserializer implements j<Pattern> {
	@Override
	public Pattern deserialize(k je, Type type, i jdc) throws JsonParseException {
		// An invalid expression throws PatternSyntaxException, which is not a JsonParseException.
		return Pattern.compile(je.b());
	}
}
