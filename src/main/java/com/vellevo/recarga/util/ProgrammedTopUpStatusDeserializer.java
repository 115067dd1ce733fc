package com.vellevo.recarga.util;

import com.google.gson.JsonParseException;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.k;
import com.vellevo.recarga.entities.ProgrammedTopUp;

import java.lang.reflect.Type;

public class ProgrammedTopUpStatusDeserializer implements j<ProgrammedTopUp.Status> {
    @Override
    public ProgrammedTopUp.Status deserialize(k je, Type type, i jdc) throws JsonParseException {
        // The status is mapped through Status.fromInt rather than by constant name, which is what
        // Gson does for enums by default.
        return ProgrammedTopUp.Status.fromInt(je.e());
    }
}
