/*
 * Builds a user from the API's JSON with PARSER, and toJSON writes the same fields back so the
 * user can be stored and parsed again. Only user_id is required: without it the parse fails with
 * JSONException, while the other fields read as null or false when missing.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user. The auth key is there only for the signed-in user.
 */
public class User {

  public static final Parser<User> PARSER = json -> {
    User user = new User();
    user._userId = json.getInt("user_id");
    user._fullname = Json.optString(json, "fullname");
    user._siteUrl = Json.optString(json, "site_url");
    user._image = Json.optImage(json, "image");
    // A missing or non-boolean verified field reads as false rather than failing the parse.
    user._verified = json.optBoolean("verified");
    user._fbUserId = Json.optString(json, "fb_user_id");
    String authKey = Json.optString(json, "auth_key");
    user._authKey = authKey != null ? new AuthKey(authKey) : null;
    return user;
  };

  private int _userId;
  private String _fullname;
  private String _siteUrl;
  private Image _image;
  private boolean _verified;
  private String _fbUserId;
  private AuthKey _authKey;


  public int getUserId() {
    return _userId;
  }


  public String getFullname() {
    return _fullname;
  }


  public String getSiteUrl() {
    return _siteUrl;
  }


  public Image getImage() {
    return _image;
  }


  public boolean isVerified() {
    return _verified;
  }


  public String getFbUserId() {
    return _fbUserId;
  }


  public AuthKey getAuthKey() {
    return _authKey;
  }


  /**
   * @return The same JSON that PARSER reads
   */
  public JSONObject toJSON() throws JSONException {
    // Null fields are put as null, which org.json drops from the object; PARSER then reads those
    // missing keys back as null.
    return new JSONObject()
      .put("user_id", _userId)
      .put("fullname", _fullname)
      .put("site_url", _siteUrl)
      .put("image", _image != null ? _image.toJSON() : null)
      .put("verified", _verified)
      .put("fb_user_id", _fbUserId)
      .put("auth_key", _authKey != null ? _authKey.getKey() : null);
  }

}
