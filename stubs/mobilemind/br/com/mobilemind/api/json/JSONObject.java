// Stand-in for the br.com.mobilemind JSON object: org.json.JSONObject whose nested objects and
// arrays are this package's types.
package br.com.mobilemind.api.json;

import java.util.Iterator;
import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String json) throws JSONException {
        this(new org.json.JSONObject(json));
    }

    JSONObject(org.json.JSONObject raw) throws JSONException {
        super();
        for (Iterator<String> it = raw.keys(); it.hasNext(); ) {
            String key = it.next();
            put(key, convert(raw.get(key)));
        }
    }

    /** Turns plain org.json objects and arrays (recursively) into this package's types. */
    static Object convert(Object value) throws JSONException {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }
}
