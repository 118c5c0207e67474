package com.telmezo.lib.api.resources;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The URLs of one picture in its sizes; each may be null.
 */
public class Image implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final Parser<Image> PARSER = json -> {
    Image image = new Image();
    image._small = Json.optString(json, "small");
    image._large = Json.optString(json, "large");
    image._original = Json.optString(json, "original");
    return image;
  };

  private String _small;
  private String _large;
  private String _original;


  public String getLargeUrl() {
    return _large;
  }


  /**
   * @return The original, else the large, else the small URL
   */
  public String getBestUrl() {
    return _original != null ? _original : _large != null ? _large : _small;
  }


  public JSONObject toJSON() throws JSONException {
    return new JSONObject()
      .put("small", _small)
      .put("large", _large)
      .put("original", _original);
  }

}
