package com.telmezo.lib.api;

import android.net.Uri;

import com.telmezo.lib.api.resources.App;
import com.telmezo.lib.api.resources.AuthKey;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.Parser;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.config.AppConfig;
import com.telmezo.lib.events.UserUnauthenticatedEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The client of the app's API: JSON over HTTP to the configured API host, each call run by the
 * AsyncManager. Every request carries the user agent and the API app id, and the user's key after
 * setAuthentication(). When a call that needs the user's key is answered 401,
 * UserUnauthenticatedEvent is posted before the failure is reported.
 */
public class ApiManager {

  private static final int CONNECT_TIMEOUT = 15000;
  private static final int READ_TIMEOUT = 30000;

  private final Logger _logger = LoggerFactory.getLogger(ApiManager.class);
  private final AppConfig _config;
  private final AsyncManager _asyncManager;
  private final EventBus _bus;
  private final RouteBuilder _routeBuilder;
  private volatile AuthKey _authKey;


  public ApiManager(AppConfig config, AsyncManager asyncManager, EventBus bus) {
    _config = config;
    _asyncManager = asyncManager;
    _bus = bus;
    _routeBuilder = new RouteBuilder();
  }


  /**
   * @param authKey The signed-in user's key, null when signed out
   */
  public void setAuthentication(AuthKey authKey) {
    _authKey = authKey;
  }


  public RouteBuilder getRouteBuilder() {
    return _routeBuilder;
  }


  public ApiFuture<App> getApp(int userAppId) {
    return _request("GET", "/apps/" + userAppId, null, false, App.PARSER);
  }


  public ApiFuture<Show> getShow(int showId) {
    return _request("GET", "/shows/" + showId, null, false, Show.PARSER);
  }


  /**
   * @return The show's episodes, newest first
   */
  public ApiFuture<List<Episode>> getShowEpisodes(int showId) {
    return _request("GET", "/shows/" + showId + "/episodes", null, false,
      json -> _parseList(json.getJSONArray("episodes"), Episode.PARSER));
  }


  public ApiFuture<Episode> getEpisode(int episodeId) {
    return _request("GET", "/episodes/" + episodeId, null, false, Episode.PARSER);
  }


  /**
   * @return The preroll's URL; fails with 404 when the episode has none
   */
  public ApiFuture<String> getEpisodePrerollUrl(int episodeId) {
    return _request("GET", "/episodes/" + episodeId + "/preroll", null, false, json -> json.getString("url"));
  }


  /**
   * @param offset Where to start, in ms
   */
  public ApiFuture<String> getEpisodeStreamingUrl(int episodeId, int offset, String referrer) {
    String query = "?offset=" + offset + "&referrer=" + (referrer != null ? Uri.encode(referrer) : "");
    return _request("GET", "/episodes/" + episodeId + "/stream" + query, null, false, json -> json.getString("url"));
  }


  /**
   * @param beforeMessageId Only messages older than this one; 0 for the newest
   * @return At most count messages, newest first; an empty list when there are no more
   */
  public ApiFuture<List<EpisodeMessage>> getEpisodeMessages(int episodeId, int beforeMessageId, int count) {
    return _request("GET", "/episodes/" + episodeId + "/messages?before=" + beforeMessageId + "&count=" + count, null, false,
      json -> _parseList(json.getJSONArray("messages"), EpisodeMessage.PARSER));
  }


  /**
   * @return The message as the server stored it; fails with 403 when the user is banned
   */
  public ApiFuture<EpisodeMessage> publishEpisodeMessage(int episodeId, String text, String localId) {
    return _request("POST", "/episodes/" + episodeId + "/messages", _body("text", text, "local_id", localId), true,
      EpisodeMessage.PARSER);
  }


  /**
   * Only the message's author and the episode's owner may delete it (else 403).
   */
  public ApiFuture<Object> deleteEpisodeMessage(int episodeId, int messageId) {
    return _request("DELETE", "/episodes/" + episodeId + "/messages/" + messageId, null, true, json -> json);
  }


  /**
   * @return The like the server now holds
   */
  public ApiFuture<Boolean> likeEpisode(int episodeId) {
    return _request("POST", "/episodes/" + episodeId + "/like", _body(), true, json -> json.getBoolean("like"));
  }


  /**
   * @return The like the server now holds
   */
  public ApiFuture<Boolean> unlikeEpisode(int episodeId) {
    return _request("DELETE", "/episodes/" + episodeId + "/like", null, true, json -> json.getBoolean("like"));
  }


  /**
   * @param identity The user's email
   * @return The user with its key; fails with 401 on a wrong identity or password
   */
  public ApiFuture<User> loginWithTelmezo(String identity, String password) {
    return _request("POST", "/login", _body("identity", identity, "password", password), false, User.PARSER);
  }


  /**
   * Fetches the user that owns authKey, sending that key.
   */
  public ApiFuture<User> loginWithTelmezo(AuthKey authKey) {
    return _request("GET", "/me", null, true, authKey, User.PARSER);
  }


  /**
   * @return The new user with its key; fails with 409 when the email is taken
   */
  public ApiFuture<User> signupWithTelmezo(String fullname, String email, String password) {
    return _request("POST", "/signup", _body("fullname", fullname, "email", email, "password", password), false,
      User.PARSER);
  }


  /**
   * @return The user linked to the Facebook account; fails with 404 when none is
   */
  public ApiFuture<User> loginWithFacebook(String token) {
    return _request("POST", "/login/facebook", _body("token", token), false, User.PARSER);
  }


  public ApiFuture<User> signupWithFacebook(String token) {
    return _request("POST", "/signup/facebook", _body("token", token), false, User.PARSER);
  }


  /**
   * @return The user linked to the Twitter account; fails with 404 when none is
   */
  public ApiFuture<User> loginWithTwitter(String token, String secret) {
    return _request("POST", "/login/twitter", _body("token", token, "secret", secret), false, User.PARSER);
  }


  public ApiFuture<User> signupWithTwitter(String token, String secret) {
    return _request("POST", "/signup/twitter", _body("token", token, "secret", secret), false, User.PARSER);
  }


  private <T> ApiFuture<T> _request(String method, String path, JSONObject body, boolean authenticated, Parser<T> parser) {
    return _request(method, path, body, authenticated, _authKey, parser);
  }


  private <T> ApiFuture<T> _request(final String method, final String path, final JSONObject body,
                                    final boolean authenticated, final AuthKey authKey, final Parser<T> parser) {
    final ApiFuture<T> future = new ApiFuture<T>();

    _asyncManager.execute(new Runnable() {
      @Override
      public void run() {
        _perform(future, method, path, body, authenticated, authKey, parser);
      }
    });

    return future;
  }


  private <T> void _perform(ApiFuture<T> future, String method, String path, JSONObject body,
                            boolean authenticated, AuthKey authKey, Parser<T> parser) {
    _logger.debug("{} {}", method, path);
    ApiError error;

    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(_config.getApiHost().toURI() + path).openConnection();
      int status;
      String reason;
      String answer;

      try {
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", _config.getUserAgent());
        connection.setRequestProperty("X-Api-App-Id", _config.getApiAppId());

        if (authKey != null) {
          connection.setRequestProperty("X-Auth-Key", authKey.getKey());
        }

        if (body != null) {
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json");
          OutputStream out = connection.getOutputStream();
          out.write(body.toString().getBytes("UTF-8"));
          out.close();
        }

        status = connection.getResponseCode();
        reason = connection.getResponseMessage();
        answer = _read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
      }
      finally {
        connection.disconnect();
      }

      if (status >= 200 && status < 300) {
        future.succeed(parser.parse(new JSONObject(answer)));
        return;
      }

      error = new ApiError(status, _errorMessage(answer, reason));
    }
    catch (IOException e) {
      error = new ApiError(0, e.toString());
    }
    catch (JSONException e) {
      error = new ApiError(0, "Unreadable answer: " + e.getMessage());
    }

    _logger.warn("{} {} failed: {}", method, path, error);

    if (error.getStatusCode() == 401 && authenticated && authKey != null) {
      _bus.post(new UserUnauthenticatedEvent());
    }

    future.fail(error);
  }


  private static String _errorMessage(String answer, String reason) {
    try {
      return new JSONObject(answer).optString("message", reason);
    }
    catch (JSONException e) {
      return reason;
    }
  }


  private static String _read(InputStream in) throws IOException {
    if (in == null) {
      return "";
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];

    try {
      for (int count; (count = in.read(buffer)) != -1; ) {
        bytes.write(buffer, 0, count);
      }
    }
    finally {
      in.close();
    }

    return bytes.toString("UTF-8");
  }


  private static JSONObject _body(String... namesAndValues) {
    JSONObject body = new JSONObject();

    try {
      for (int i = 0; i < namesAndValues.length; i += 2) {
        body.put(namesAndValues[i], namesAndValues[i + 1]);
      }
    }
    catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }

    return body;
  }


  private static <T> List<T> _parseList(JSONArray array, Parser<T> parser) throws JSONException {
    List<T> list = new ArrayList<T>();

    for (int i = 0; i < array.length(); i++) {
      list.add(parser.parse(array.getJSONObject(i)));
    }

    return list;
  }


  /**
   * Builds the URLs that the app opens outside the API client.
   */
  public class RouteBuilder {

    /**
     * @return The download URL of the episode's audio, on the API host
     */
    public String buildEpisodeDownloadUrl(int episodeId) {
      return _config.getApiHost().toURI() + "/episodes/" + episodeId + "/download";
    }


    /**
     * @return The site page where users verify their account
     */
    public String buildAccountVerificationUrl() {
      return _config.getSiteHost().toURI() + "/account/verify";
    }


    /**
     * @return The site page that signs a user in from the digest of their key
     */
    public String buildLoginDigestUrl() {
      return _config.getSiteHost().toURI() + "/login/digest";
    }

  }

}
