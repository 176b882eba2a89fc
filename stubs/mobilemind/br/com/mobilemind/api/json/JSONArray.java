// Stand-in for the br.com.mobilemind JSON array: org.json.JSONArray whose object elements are
// this package's JSONObject.
package br.com.mobilemind.api.json;

import org.json.JSONException;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(String json) throws JSONException {
        this(new org.json.JSONArray(json));
    }

    JSONArray(org.json.JSONArray raw) throws JSONException {
        super();
        for (int i = 0; i < raw.length(); i++) {
            put(JSONObject.convert(raw.get(i)));
        }
    }
}
