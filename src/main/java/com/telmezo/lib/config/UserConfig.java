package com.telmezo.lib.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmezo.lib.api.resources.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logged user (with its auth key) and the time of its last sync, kept in SharedPreferences
 * across starts.
 */
public class UserConfig {

  private static final String PREFERENCES = "user_config";
  private static final String LOGGED_USER = "logged_user";
  private static final String LAST_USER_SYNC = "last_user_sync";

  private final Logger _logger = LoggerFactory.getLogger(UserConfig.class);
  private final SharedPreferences _preferences;
  private User _loggedUser;


  public UserConfig(Context context) {
    _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    _loggedUser = _restoreUser();
  }


  /**
   * @return The logged user, null when nobody is logged in
   */
  public synchronized User getLoggedUser() {
    return _loggedUser;
  }


  /**
   * @param user The logged user, null to forget it
   */
  public synchronized void setLoggedUser(User user) {
    String json = null;

    try {
      json = user != null ? user.toJSON().toString() : null;
    }
    catch (JSONException e) {
      _logger.error("Unable to store the logged user", e);
    }

    _loggedUser = user;
    _preferences.edit().putString(LOGGED_USER, json).apply();
  }


  /**
   * @return Epoch ms of the last user sync, 0 when never
   */
  public long getLastUserSync() {
    return _preferences.getLong(LAST_USER_SYNC, 0);
  }


  public void setLastUserSync(long time) {
    _preferences.edit().putLong(LAST_USER_SYNC, time).apply();
  }


  private User _restoreUser() {
    String json = _preferences.getString(LOGGED_USER, null);

    try {
      return json != null ? User.PARSER.parse(new JSONObject(json)) : null;
    }
    catch (JSONException e) {
      _logger.error("Unable to restore the logged user: " + json, e);
      return null;
    }
  }

}
