package com.telmezo.lib.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.telmezo.lib.config.AppConfig;
import com.telmezo.lib.gcm.actions.GcmAction;
import com.telmezo.lib.gcm.actions.GcmActionRegister;
import com.telmezo.lib.gcm.actions.GcmActionSubscribe;
import com.telmezo.lib.gcm.actions.GcmActionUnsubscribe;
import com.telmezo.lib.util.ObjectUtil;
import com.telmezo.lib.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Keeps a queue of register, subscribe and unsubscribe actions and runs only the head, one at a
 * time. Subscribed topics are recorded only after the server call completes.
 */
public class GcmManager {
	private static Logger LOGGER = LoggerFactory.getLogger(GcmManager.class);

	private final Context _context;
	private final GcmOperations _operations;
	private final AppConfig _appConfig;
	private final LinkedList<GcmAction> _queue;
	private final Scheduler.Worker _worker;

	/**
	 * Null until a registration succeeds, or when the stored token belongs to another app version.
	 */
	private String _token;
    private HashSet<String> _topics;
	private Subscription _subscription;
	private final boolean _enabled;

	public GcmManager(Context context, GcmOperations operations, Scheduler scheduler, AppConfig config, GoogleApiAvailability googleApi) {
		_context    = context;
		_operations = operations;
		_appConfig  = config;
		_queue      = new LinkedList<>();
		_worker     = scheduler.createWorker();
		_token      = _restoreToken();
        _topics     = _restoreTopics();

        // Check if Google Play Services is installed and updated (0 means available)
        int result = googleApi != null ? googleApi.isGooglePlayServicesAvailable(context) : 16;
        // When disabled, register, subscribe and unsubscribe return at once and nothing is queued.
        _enabled = result == 0;
        LOGGER.info("GCM enabled: " + _enabled + ". isGooglePlayServicesAvailable() returned " + result + ", has registration token: " + (_token != null));
	}

	/**
	 * Register the app on GCM.
	 * 
	 * If an action is currently in progress, it gets cancelled instead.
	 */
	public void register() {
        if (!_enabled) {
            return;
        }
		LOGGER.info("Register application on GCM");

		// Cancels the running action instead of queuing a register. That action stays at the head
		// of the queue and runs again.
		if (_subscription != null) {
			_subscription.unsubscribe();
			_subscription = null;
			_worker.schedule(new ProcessQueue());
		} else {
			// Queued first so the token exists before the subscribe and unsubscribe actions that
			// use it.
			_worker.schedule(new EnqueueAction(new GcmActionRegister(), true));
		}
	}

	/**
	 * Subscribe to GCM topic.
	 */
	public void subscribe(String topic) {
		if (!_enabled) {
			return;
		}
        LOGGER.info("Subscribe to: " + topic);

		// If the registration has not been done yet, we should register first
		// in order to obtain the registration token
		if (_token == null && !_isInProgress()) {
			register();
		}

		_worker.schedule(new EnqueueAction(new GcmActionSubscribe(topic), false));
	}

	/**
	 * Unsubscribe from GCM topic.
	 */
	public void unsubscribe(String topic) {
        if (!_enabled) {
            return;
        }
        LOGGER.info("Unsubscribe from: " + topic);

		// If the registration has not been done yet, we should register first
		// in order to obtain the registration token
		if (_token == null && !_isInProgress()) {
			register();
		}

		_worker.schedule(new EnqueueAction(new GcmActionUnsubscribe(topic), false));
	}
	
	private boolean _isInProgress() {
		return (_subscription != null);
	}

    protected void _saveTopics(HashSet<String> topics) {
        // An empty set is stored as null, because "".split(",") would restore one empty topic. For
        // example {a, b} is stored as "a,b".
        String value = topics.size() > 0 ? StringUtil.implode(topics, ",") : null;
        _getPreferences().edit().putString("gcm_topics", value).apply();
    }

    protected HashSet<String> _restoreTopics() {
        String topics = _getPreferences().getString("gcm_topics", null);
        // A topic containing a comma would come back as several topics.
        return topics == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(topics.split(",")));
    }

    /**
     * The app version is stored alongside so _restoreToken drops the token after an upgrade and a
     * new registration follows.
     */
    protected void _saveToken(String token) {
		_getPreferences().edit()
			.putString("gcm_token",       token)
			.putString("gcm_app_version", _appConfig.getAppVersion())
			.apply();
	}
	
	protected String _restoreToken() {
		String token   = _getPreferences().getString("gcm_token",       null);
		String version = _getPreferences().getString("gcm_app_version", null);
		
		// Ignore the token if it does not match the current app version
		return (token == null || !ObjectUtil.safeEquals(version, _appConfig.getAppVersion())) ? null : token;
	}
	
	protected SharedPreferences _getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(_context);
	}
	
	private class EnqueueAction implements Action0 {
		private final GcmAction _action;
		private final boolean _insertFirst;
		
		public EnqueueAction(GcmAction action, boolean insertFirst) {
			_action      = action;
			_insertFirst = insertFirst;
		}
		
		@Override
		public void call() {
			// Do not add the same action twice to the queue
			if (_queue.contains(_action)) {
                LOGGER.info("EnqueueAction - already in the queue: " + _action);
				return;
			}

			// Search if there's an opposite action already in the queue
            GcmAction opposite = null;
            int currentIndex = 0;

            for (GcmAction a : _queue) {
                // If we've started processing the queue, we shouldn't search
                // for the opposite action within the element on current position (index=0)
                if ((!_isInProgress() || currentIndex > 0) && a.isOppositeOf(_action)) {
                    opposite = a;
                    break;
                }
                currentIndex++;
            }

			// If we found the opposite action, remove both
			// from the queue
			if (opposite != null) {
				_queue.remove(opposite);
                LOGGER.info("EnqueueAction - opposite action removed. action: " + _action + ", opposite: " + opposite);
				return;
			}
			
			if (_insertFirst) {
				// If an action is running at index 0, it moves to index 1. onCompleted removes it
				// by object, so this stays consistent.
				_queue.add(0, _action);
			} else {
				_queue.add(_action);
			}
			
			// Scheduled on every enqueue. ProcessQueue returns early if an action is already
			// running.
			_worker.schedule(new ProcessQueue());
		}
	}
	
	private class ProcessQueue implements Action0 {
		@Override
		public void call() {
			// Is the processing currently in progress?
			if (_isInProgress()) {
                LOGGER.info("ProcessQueue - already in progress");
				return;
			}
			
			// Get the first action in the queue
			final GcmAction action = _queue.size() > 0 ? _queue.get(0) : null;
			
			// If there's no action to process, just return
			if (action == null) {
                LOGGER.info("ProcessQueue - empty queue");
				return;
			}
			
			// Process the action and run it on the main thread
            LOGGER.info("Process action start: " + action);
			// Runs with the current token, which is null for a first registration.
			_subscription = action
				.execute(_operations, _token)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber() {
					@Override
					public void onCompleted() {
                        LOGGER.info("Process action complete: " + action);
						// Cleared before rescheduling so the next ProcessQueue is not rejected as
						// in progress.
						_subscription = null;
						_queue.remove(action);
                        if (action instanceof GcmActionSubscribe) {
                            _topics.add(((GcmActionSubscribe) action).getTopic());
                            _saveTopics(_topics);
                        } else if (action instanceof GcmActionUnsubscribe) {
                            _topics.remove(((GcmActionUnsubscribe) action).getTopic());
                            _saveTopics(_topics);
                        }
						_worker.schedule(new ProcessQueue());
					}
					
					@Override
					public void onError(Throwable e) {
                        LOGGER.error("Process action error: " + action + ", message: " + e.getMessage());
						// The failed action stays at the head and is retried every 10 seconds with
						// no limit. Later actions wait behind it.
						_subscription = null;

						// Schedule another retry (after 10sec.)
						_worker.schedule(new ProcessQueue(), 10L, TimeUnit.SECONDS);
					}
					
					@Override
					public void onNext(Object e) {
						// If we've registered the app, save the token
						if (action instanceof GcmActionRegister) {
                            // Re-subscribe to every topic if token changed.
							String token = (String)e;
                            // Topics are re-subscribed only when the token differs from the stored
                            // one.
                            boolean tokenChanged = !ObjectUtil.safeEquals(_token, token);
                            if (!tokenChanged) {
                                LOGGER.info("Token not changed, already subscribed to topics: " + _topics);
                            } else {
								LOGGER.info("Token changed, subscribing to topics: " + _topics);
								_token = token;
								_saveToken(_token);
                                // Subscribe back to every topic
                                HashSet<String> topics = new HashSet<>(_topics);
                                // Cleared and saved before re-subscribing. Each subscription's
                                // onCompleted adds its topic back, so the set holds only topics
                                // confirmed under the new token. The new _token also keeps
                                // subscribe from calling register again.
                                _topics.clear();
                                _saveTopics(_topics);
                                for (String topic : topics) {
                                    subscribe(topic);
                                }
                            }
						}
					}
				});
		}
	}

}
