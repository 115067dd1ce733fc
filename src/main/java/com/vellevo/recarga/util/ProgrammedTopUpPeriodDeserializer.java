package com.vellevo.recarga.util;

import com.google.gson.JsonParseException;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.k;
import com.vellevo.recarga.entities.ProgrammedTopUp;

import java.lang.reflect.Type;

public class ProgrammedTopUpPeriodDeserializer implements j<ProgrammedTopUp.Period> {
    @Override
    public ProgrammedTopUp.Period deserialize(k je, Type type, i jdc) throws JsonParseException {
        // Replaces Gson's default enum mapping by constant name with Period.fromValue. What an
        // unrecognised value yields is decided there.
        return ProgrammedTopUp.Period.fromValue(je.b());
    }
}
