package com.telmezo.custom.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.App;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Parser;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.events.ShowUpdateFailureEvent;
import com.telmezo.lib.events.ShowUpdatePendingEvent;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's record, its show and the show's episodes. The app and show last synced are kept in
 * SharedPreferences across starts (empty ones before the first sync); the episodes and the last
 * sync time live in memory, so each start syncs once. A sync posts ShowUpdatePendingEvent, then
 * UserApplicationUpdateSuccessEvent and ShowUpdateSuccessEvent, or ShowUpdateFailureEvent.
 */
public class DataManager {

  private static final long SYNC_INTERVAL = 6 * 60 * 60 * 1000;
  private static final String PREFERENCES = "data";
  private static final String APP = "app";
  private static final String SHOW = "show";

  private final Logger _logger = LoggerFactory.getLogger(DataManager.class);
  private final EventBus _bus;
  private final ApiManager _api;
  private final CustomAppConfig _config;
  private final SharedPreferences _preferences;

  private App _app;
  private Show _show;
  private List<Episode> _episodes;
  private long _lastSync;
  private boolean _syncing;


  public DataManager(Context context, EventBus bus, ApiManager api, CustomAppConfig config) {
    _bus = bus;
    _api = api;
    _config = config;
    _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    _app = _restore(APP, App.PARSER);
    _show = _restore(SHOW, Show.PARSER);
    _episodes = Collections.emptyList();
  }


  public App getApp() {
    return _app;
  }


  public Show getShow() {
    return _show;
  }


  /**
   * @return The show's episodes of the last sync, newest first; empty before it
   */
  public List<Episode> getEpisodes() {
    return _episodes;
  }


  /**
   * Fetches the app, its show and episodes, unless a sync runs or the last one succeeded less
   * than 6 hours ago (forceReloadNow skips that check). Call it on the main thread.
   */
  public void syncData(boolean forceReloadNow) {
    if (_syncing || (!forceReloadNow && new Date().getTime() - _lastSync < SYNC_INTERVAL)) {
      return;
    }

    _logger.info("Sync data. Force: " + forceReloadNow);
    _syncing = true;
    _bus.post(new ShowUpdatePendingEvent());

    _api.getApp(_config.getUserAppId()).notify(new ApiCallbackMainThread<App>(new SyncCallback<App>() {
      @Override
      public void onSuccess(App app) {
        _app = app;
        _save(APP, app);
        _bus.post(new UserApplicationUpdateSuccessEvent(app));
        _api.getShow(app.getShowId()).notify(new ApiCallbackMainThread<Show>(new ShowCallback()));
      }
    }));
  }


  private void _onShowSynced(Show show, List<Episode> episodes) {
    _show = show;
    _episodes = Collections.unmodifiableList(new ArrayList<Episode>(episodes));
    _save(SHOW, show);
    _lastSync = new Date().getTime();
    _syncing = false;
    _bus.post(new ShowUpdateSuccessEvent(show));
  }


  private void _save(String key, Object resource) {
    try {
      JSONObject json = resource instanceof App ? ((App) resource).toJSON() : ((Show) resource).toJSON();
      _preferences.edit().putString(key, json.toString()).apply();
    }
    catch (JSONException e) {
      _logger.error("Unable to store " + key, e);
    }
  }


  /**
   * @return The stored resource, or an empty one (parsed from "{}") when none is stored
   */
  private <T> T _restore(String key, Parser<T> parser) {
    String json = _preferences.getString(key, null);

    try {
      if (json != null) {
        return parser.parse(new JSONObject(json));
      }
    }
    catch (JSONException e) {
      _logger.error("Unable to restore " + key + ": " + json, e);
    }

    try {
      return parser.parse(new JSONObject());
    }
    catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }


  private class ShowCallback extends SyncCallback<Show> {
    @Override
    public void onSuccess(final Show show) {
      _api.getShowEpisodes(show.getShowId()).notify(new ApiCallbackMainThread<List<Episode>>(new SyncCallback<List<Episode>>() {
        @Override
        public void onSuccess(List<Episode> episodes) {
          _onShowSynced(show, episodes);
        }
      }));
    }
  }


  /**
   * Any failed step ends the sync with ShowUpdateFailureEvent; the next call tries again.
   */
  private abstract class SyncCallback<T> extends ApiCallbackBase<T> {
    @Override
    public void onFailure(ApiError error) {
      _syncing = false;
      _bus.post(new ShowUpdateFailureEvent(error));
    }
  }

}
