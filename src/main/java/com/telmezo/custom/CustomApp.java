/*
 * Bootstraps the application once per process: it reads every setting from resources into a config
 * published as current, builds the shared managers, registers each in Managers, and initializes
 * the image loader. Managers that take others in their constructor are built after them, so the
 * order below must keep dependencies first.
 */
package com.telmezo.custom;

import android.app.Application;
import android.content.res.Resources;

import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telmezo.android.http.HttpHost;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.player.CustomAppPlayerService;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.config.UserConfig;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.gcm.GcmManager;
import com.telmezo.lib.gcm.GcmOperations;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.realtime.RealtimeClient;
import com.telmezo.lib.show.ShowManager;
import com.telmezo.lib.user.UserActionsManager;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.TimerManager;

import de.greenrobot.event.EventBus;

import java.io.File;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The app's start: builds the config from res/values/settings.xml, then creates every manager and
 * registers it in Managers.
 */
public class CustomApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Resources res = getResources();
        // Each HttpHost takes host, port and scheme from resources; a port of -1 drops the port
        // from its URI, leaving the scheme's default.
        CustomAppConfig config = new CustomAppConfig(
            res.getString(R.string.settings_store_app_id),
            res.getString(R.string.settings_store_app_name),
            res.getString(R.string.settings_app_codename),
            res.getString(R.string.settings_app_version),
            res.getString(R.string.settings_app_release_date),
            res.getInteger(R.integer.settings_user_app_id),
            res.getString(R.string.settings_api_app_id),
            new HttpHost(res.getString(R.string.settings_api_host), res.getInteger(R.integer.settings_api_port), res.getString(R.string.settings_api_scheme)),
            new HttpHost(res.getString(R.string.settings_site_host), res.getInteger(R.integer.settings_site_port), res.getString(R.string.settings_site_scheme)),
            res.getString(R.string.settings_pusher_key),
            new HttpHost(res.getString(R.string.settings_search_host), res.getInteger(R.integer.settings_search_port), res.getString(R.string.settings_search_scheme)),
            new HttpHost(res.getString(R.string.settings_wave_host), res.getInteger(R.integer.settings_wave_port), res.getString(R.string.settings_wave_scheme)),
            res.getString(R.string.settings_hockeyapp_id),
            res.getBoolean(R.bool.settings_hockeyapp_crash_enabled),
            res.getBoolean(R.bool.settings_hockeyapp_update_enabled),
            res.getString(R.string.settings_facebook_app_id),
            res.getString(R.string.settings_twitter_consumer_key),
            res.getString(R.string.settings_twitter_consumer_secret),
            res.getString(R.string.settings_ga_tracking_id),
            res.getBoolean(R.bool.settings_ga_enabled)
        );
        // Published before any manager is built; BaseActivity later reads it through getCurrent
        // for its analytics settings.
        CustomAppConfig.setCurrent(config);

        // One default bus is handed to every manager that posts events, so fragments registered on
        // EventBus.getDefault() receive them.
        EventBus bus = EventBus.getDefault();
        // The cache directory serves as the temporary directory of the user, show and episode
        // managers.
        File tmpDir = getCacheDir();
        AsyncManager async = new AsyncManager();
        // Built from the config, the async manager and the bus; the same instance is passed to
        // every manager below that talks to the API.
        ApiManager api = new ApiManager(config, async, bus);
        GcmManager gcm = new GcmManager(this, new GcmOperations(this, res.getString(R.string.settings_gcm_sender_id)),
            AndroidSchedulers.mainThread(), config, GoogleApiAvailability.getInstance());
        UserConfig userConfig = new UserConfig(this);
        // Built before EpisodeManager and EpisodeRealtimeManager, which take it as a constructor
        // argument.
        UserManager userManager = new UserManager(bus, async, api, gcm, userConfig, tmpDir);
        ShowManager showManager = new ShowManager(bus, async, api, tmpDir);
        RealtimeClient realtimeClient = new RealtimeClient(config.getPusherAppKey());

        // Registration keys are the classes callers pass to Managers.getManager; BaseFragment
        // looks up UserManager this way.
        Managers.register(AsyncManager.class, async);
        Managers.register(ApiManager.class, api);
        Managers.register(GcmManager.class, gcm);
        Managers.register(UserConfig.class, userConfig);
        Managers.register(UserManager.class, userManager);
        Managers.register(ShowManager.class, showManager);
        Managers.register(EpisodeManager.class, new EpisodeManager(bus, async, api, userManager, showManager, tmpDir));
        Managers.register(RealtimeClient.class, realtimeClient);
        Managers.register(EpisodeRealtimeManager.class, new EpisodeRealtimeManager(userManager, realtimeClient));
        Managers.register(UserActionsManager.class, new UserActionsManager(bus, api));
        // DataManager must be registered before the next line, which fetches it back from Managers
        // for the support manager.
        Managers.register(DataManager.class, new DataManager(this, bus, api, config));
        Managers.register(CustomAppSupportManager.class, new CustomAppSupportManager(this, Managers.getManager(DataManager.class)));
        Managers.register(TimerManager.class, new TimerManager());
        // The player manager is given the app's own player service class.
        Managers.register(PlayerManager.class, new PlayerManager(this, CustomAppPlayerService.class));

        // Universal Image Loader must be initialized before any displayImage call, such as the one
        // in PlayerInfoFragment; the default configuration is used.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

}
