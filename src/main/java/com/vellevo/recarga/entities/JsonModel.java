/*
 * Base for objects whose data lives in a JSONObject. Subclasses call set to put key/value pairs,
 * get reads them back, and toString renders the JSON. Custom Java serialization writes the JSON
 * text after the default fields and rebuilds the JSONObject from that text, so writeObject and
 * readObject must keep the same order of reads and writes.
 */
package com.vellevo.recarga.entities;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel implements Serializable {

    private static final long serialVersionUID = -3959078776500625742L;
    protected JSONObject model = new JSONObject();
    // Java serialization writes model as its JSON text (writeObject); Gson still sees the field.
    private static final ObjectStreamField[] serialPersistentFields = {};

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A null model is written as a null string, which readObject turns back into a null model.
        out.writeObject(model == null ? null : model.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            model = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // Malformed JSON text is rethrown as IOException, so deserialization fails as a stream
            // error.
            throw new IOException(e.toString());
        }
    }

    /**
     * Per org.json, a null value removes the key instead of storing null. A JSONException, such as
     * for a null key or a non-finite number, is printed and swallowed, leaving the model
     * unchanged.
     */
    public void set(String key, Object value) {
        try {
            this.model.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONObject.get throws for a missing key; that is printed and null is returned, so callers
     * see null for absent keys.
     */
    public Object get(String key) {
        Object result = null;
        try {
            result = this.model.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject getModel() {
        return model;
    }

    public void setModel(JSONObject model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return !(model instanceof JSONObject) ? model.toString() : JSONObjectInstrumentation.toString(model);
    }

}
