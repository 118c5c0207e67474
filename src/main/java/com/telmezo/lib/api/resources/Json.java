package com.telmezo.lib.api.resources;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the optional fields of the API JSON: a missing key and JSON null both give null.
 */
final class Json {

  static String optString(JSONObject json, String key) {
    return json.isNull(key) ? null : json.optString(key);
  }


  static Image optImage(JSONObject json, String key) throws JSONException {
    return json.isNull(key) ? null : Image.PARSER.parse(json.getJSONObject(key));
  }

}
