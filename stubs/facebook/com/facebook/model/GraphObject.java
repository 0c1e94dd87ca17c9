/* Stand-in for the Facebook SDK's GraphObject: the JSON object a request answered. */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
    private final JSONObject innerJSONObject;

    public GraphObject(JSONObject innerJSONObject) {
        this.innerJSONObject = innerJSONObject;
    }

    public JSONObject getInnerJSONObject() {
        return innerJSONObject;
    }
}
