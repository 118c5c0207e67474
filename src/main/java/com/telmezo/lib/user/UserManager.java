/*
 * Owns the signed-in user: it keeps the user in memory and in UserConfig, gives its auth key to
 * the API client, and subscribes to a per-user push topic. Sign-in calls post a pending event, run
 * an API request, and route the result through a callback to _onLoginSuccess or _onLoginFailure,
 * which post success or failure events on the bus. syncUser refreshes the stored profile, and a
 * client error during that refresh, like a UserUnauthenticatedEvent, logs the user out. State
 * writes are grouped under _lock, and events are posted after the lock is released.
 */
package com.telmezo.lib.user;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.config.UserConfig;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.events.UserSignInPendingEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUnauthenticatedEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;
import com.telmezo.lib.gcm.GcmManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager {

  private final Logger _logger = LoggerFactory.getLogger(UserManager.class);

  public enum LoginChannel {
    TELMEZO,
    FACEBOOK,
    TWITTER
  }


  final EventBus _eventBus;
  private final AsyncManager _asyncManager;
  private final ApiManager _api;
  private final GcmManager _gcm;
  private final UserConfig _userConfig;
  private User _user;
  /**
   * Makes the writes in logout, _onLoginSuccess and _onUserUpdated happen together; getUser and
   * isUserLogged read _user without taking it.
   */
  private final Object _lock;

  private final File _tmpDir;


  public UserManager(EventBus eventBus, AsyncManager asyncManager, ApiManager api, GcmManager gcm, UserConfig userConfig, File tmpDir) {
    _eventBus = eventBus;
    _asyncManager = asyncManager;
    _api = api;
    _gcm = gcm;
    _userConfig = userConfig;
    _user = _userConfig.getLoggedUser();
    _lock = new Object();
    _tmpDir = tmpDir;

    // Restores API authentication and the push subscription from the persisted user at startup, so
    // a user who logged in earlier needs no new sign-in.
    _api.setAuthentication(userConfig.getLoggedUser() != null ? userConfig.getLoggedUser().getAuthKey() : null);
    
    // Subscribe user push notification topic
    if (userConfig.getLoggedUser() != null) {
      _gcm.subscribe("user_" + userConfig.getLoggedUser().getUserId());
    }
    
    // Register to events
    eventBus.register(new UserUnauthenticatedCallback());
  }
  
  
  /**
   * Refreshes the persisted user by logging in again with its stored auth key. With no stored user
   * it does nothing, and forceReloadNow skips the age check.
   */
  public void syncUser(boolean forceReloadNow) {
    _logger.info("Sync user. Force: " + forceReloadNow);
    
    User user = _userConfig.getLoggedUser();
    
    if (user != null) {
      // Ensure to periodically reload logged user profile settings
      if (!forceReloadNow) {
        long now = new Date().getTime();
        long lastSync = _userConfig.getLastUserSync();
        
        // Do nothing if last sync was less than 6 hours ago
        if (now - lastSync < 6 * 60 * 60 * 1000) {
          return;
        }
      }
      
      _api.loginWithTelmezo(user.getAuthKey()).notify(new ApiCallbackMainThread<User>(new SyncUserCallback()));
    }
  }


  public User getUser() {
    return _user;
  }


  /**
   * Clears the user, its persisted copy, the API authentication and the push topic together.
   * UserSignOutEvent is posted only if a user was actually logged in, so a second call posts
   * nothing.
   */
  public void logout() {
    Integer userId = null;
    
    synchronized (_lock) {
      if(_user != null) {
        userId = _user.getUserId();
      }
      
      _user = null;
      _userConfig.setLoggedUser(null);
      _api.setAuthentication(null);
      
      if (userId != null) {
        _gcm.unsubscribe("user_" + userId);
      }
    }
    
    if (userId != null) {
      _eventBus.post(new UserSignOutEvent(userId));
    }
  }


  public boolean isUserLogged() {
    return _user != null;
  }
  

  /**
   * Each sign-in entry point posts UserSignInPendingEvent first; its callback later posts either
   * the success pair or a failure event, with the same channel and signup flag.
   */
  public void loginWithTelmezo(String identity, String password) {
    _eventBus.post(new UserSignInPendingEvent(LoginChannel.TELMEZO, false));
    _api.loginWithTelmezo(identity, password).notify(new ApiCallbackMainThread<User>(new TelmezoSignInCallback(false)));
  }
  
  
  public void signupWithTelmezo(String fullname, String email, String password) {
    _eventBus.post(new UserSignInPendingEvent(LoginChannel.TELMEZO, true));
    _api.signupWithTelmezo(fullname, email, password).notify(new ApiCallbackMainThread<User>(new TelmezoSignInCallback(true)));
  }
  
  
  public void loginWithFacebook(String token) {
    _eventBus.post(new UserSignInPendingEvent(LoginChannel.FACEBOOK, false));
    _api.loginWithFacebook(token).notify(new ApiCallbackMainThread<User>(new FacebookLoginCallback(token)));
  }
  
  
  public void loginWithTwitter(String token, String tokenSecret) {
    _eventBus.post(new UserSignInPendingEvent(LoginChannel.TWITTER, false));
    _api.loginWithTwitter(token, tokenSecret).notify(new ApiCallbackMainThread<User>(new TwitterLoginCallback(token, tokenSecret)));
  }
  
  
  /**
   * Posts UserSignInSuccessEvent and then UserUpdateSuccessEvent, both after the user, its auth
   * key and its push topic are in place.
   */
  private void _onLoginSuccess(LoginChannel loginType, boolean signup, User user) {
    synchronized (_lock) {
      _user = user;
      _userConfig.setLoggedUser(user);
      _api.setAuthentication(user.getAuthKey());
      _gcm.subscribe("user_" + user.getUserId());
    }
    
    _eventBus.post(new UserSignInSuccessEvent(loginType, signup, user));
    _eventBus.post(new UserUpdateSuccessEvent(user));
  }
  
  
  private void _onLoginFailure(LoginChannel loginType, boolean signup, ApiError error) {
    _eventBus.post(new UserSignInFailureEvent(loginType, signup, error));
  }
  
  
  /**
   * Works like _onLoginSuccess but neither subscribes the push topic nor posts a sign-in event.
   */
  private void _onUserUpdated(User user) {
    synchronized (_lock) {
      _user = user;
      _userConfig.setLoggedUser(user);
      _api.setAuthentication(user.getAuthKey());
    }
    
    _eventBus.post(new UserUpdateSuccessEvent(user));
  }
  

  /**
   * EventBus calls the public onEvent for each posted UserUnauthenticatedEvent once the
   * constructor has registered this instance.
   */
  public class UserUnauthenticatedCallback {

    public void onEvent(UserUnauthenticatedEvent event) {
      logout();
    }

  }
  
  
  private class SyncUserCallback extends ApiCallbackBase<User> {
    @Override
    public void onSuccess(User user) {
      // Ignores the result if the user logged out while the request was running, so a late
      // response cannot sign them back in. The sync time is stored only on success, so a failed
      // refresh is tried again on the next call.
      if (_userConfig.getLoggedUser() != null) {
        _onUserUpdated(user);
        _userConfig.setLastUserSync(new Date().getTime());
      }
    }
    
    @Override
    public void onFailure(ApiError error) {
      // Only client errors end the session; any other failure leaves the user signed in.
      if (error.isClientError()) {
        logout();
      }
    }
  }


  private class TelmezoSignInCallback extends ApiCallbackBase<User> {
  
    private final boolean _signup;
  
    
    public TelmezoSignInCallback(boolean signup) {
      _signup = signup;
    }

    
    @Override
    public void onSuccess(User user) {
      _onLoginSuccess(LoginChannel.TELMEZO, _signup, user);
    }
  
  
    @Override
    public void onFailure(ApiError error) {
      _onLoginFailure(LoginChannel.TELMEZO, _signup, error);
    }
    
  }


  /**
   * Keeps the token so that a 404 on login can be retried as a sign-up with the same token.
   */
  private class FacebookLoginCallback extends ApiCallbackBase<User> {
    private final String _token;

    public FacebookLoginCallback(String token) {
      _token = token;
    }

    @Override
    public void onSuccess(User user) {
      _onLoginSuccess(LoginChannel.FACEBOOK, false, user);
    }

    @Override
    public void onFailure(ApiError error) {
      // A 404 is treated as "no account yet": the same token is used to sign up, and that outcome
      // is reported with signup=true.
      if (error.getStatusCode() != 404) {
        _onLoginFailure(LoginChannel.FACEBOOK, false, error);
      } else {
        _api.signupWithFacebook(_token).notify(new ApiCallbackMainThread<User>(new FacebookSignupCallback()));
      }
    }
  }


  private class FacebookSignupCallback extends ApiCallbackBase<User> {
    @Override
    public void onSuccess(User user) {
      _onLoginSuccess(LoginChannel.FACEBOOK, true, user);
    }


    @Override
    public void onFailure(ApiError error) {
      _onLoginFailure(LoginChannel.FACEBOOK, true, error);
    }
  }


  private class TwitterLoginCallback extends ApiCallbackBase<User> {
    private final String _token;
    private final String _tokenSecret;

    public TwitterLoginCallback(String token, String tokenSecret) {
      _token = token;
      _tokenSecret = tokenSecret;
    }

    @Override
    public void onSuccess(User user) {
      _onLoginSuccess(LoginChannel.TWITTER, false, user);
    }

    @Override
    public void onFailure(ApiError error) {
      // As with Facebook, a 404 switches to sign-up with the same token and secret, and the
      // outcome is reported with signup set.
      if (error.getStatusCode() != 404) {
        _onLoginFailure(LoginChannel.TWITTER, false, error);
      } else {
        _api.signupWithTwitter(_token, _tokenSecret).notify(new ApiCallbackMainThread<User>(new TwitterSignupCallback()));
      }
    }
  }


  private class TwitterSignupCallback extends ApiCallbackBase<User> {
    @Override
    public void onSuccess(User user) {
      _onLoginSuccess(LoginChannel.TWITTER, true, user);
    }
    
    @Override
    public void onFailure(ApiError error) {
      _onLoginFailure(LoginChannel.TWITTER, true, error);
    }
  }

}
