/*
 * Keeps an API reply's body as text and parses it into JSON on demand.
 */
package com.belrenix.mobile.production.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply from the BelreNix API.
 */
public class Response {
    private final String body;

    public Response(String body) {
        this.body = body;
    }

    /**
     * The reply as JSON, for example {"content":{"deals":[...]}}. A body that is not a JSON
     * object gives an empty object.
     */
    public JSONObject getJSONObject() {
        // Parses again on each call, so each caller gets an object of its own.
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
