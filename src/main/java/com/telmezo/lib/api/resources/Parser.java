package com.telmezo.lib.api.resources;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a resource from its API JSON.
 */
public interface Parser<T> {

  T parse(JSONObject json) throws JSONException;

}
