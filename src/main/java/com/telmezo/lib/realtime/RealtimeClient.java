package com.telmezo.lib.realtime;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of a real-time communication service.
 * <p>
 * This class is responsible to manage automatically the connection, get
 * notified on state events and do automatic retry
 */
public class RealtimeClient {
    public interface EventListener extends SubscriptionEventListener { }

    // Logger
    private Logger _logger = LoggerFactory.getLogger(RealtimeClient.class);

    // Dependencies
    private final String _pusherAppKey;

    // Service
    private Pusher _pusher;
    private final HashMap<String, Channel> _channels;
    /**
     * Number of event bindings per channel. One EpisodeRealtimeHandler adds one binding per Event
     * value, so 4 per handler.
     */
    private final HashMap<String, Integer> _subscribers;
    private final Handler _handler;

    public RealtimeClient(String pusherAppKey) {
        _pusherAppKey = pusherAppKey;

        // Create the new instance
        _channels = new HashMap<String, Channel>();
        _subscribers = new HashMap<String, Integer>();
        _handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Subscribe to the events of a given channel.
     *
     * @param channelName Name of the channel
     * @param eventName Name of the event
     * @param listener Listener of the events
     */
    public void subscribe(String channelName, String eventName, EventListener listener) {
        _logger.debug("Subscribe to: "+ channelName +"."+ eventName);

        // Connect first, because channel creation calls _pusher.subscribe.
        _connectIfNeeded();
        _createChannelIfNeeded(channelName);

        // Update the subscription status
        _channels.get(channelName).bind(eventName, listener);
        // The entry exists because _createChannelIfNeeded stored 0 for a new channel.
        _subscribers.put(channelName, _subscribers.get(channelName) + 1);
    }

    /**
     * Unsubscribe from the events of a certain channel.
     */
    public void unsubscribe(String channelName, String eventName, EventListener listener) {
        _logger.debug("Unsubscribe from: "+ channelName +"."+ eventName);

        // Unsubscribing from an unknown channel does nothing.
        if(_channels.containsKey(channelName)) {
            // Update the subscription status
            _channels.get(channelName).unbind(eventName, listener);
            _subscribers.put(channelName, _subscribers.get(channelName) - 1);

            // Destroy before disconnecting, since disconnect only happens once the channel map is
            // empty.
            _destroyChannelIfNeeded(channelName);
            _disconnectIfNeeded();
        }
    }

    // Connect to the service, if not connected yet
    private void _connectIfNeeded() {
        if(_pusher == null) {
            _logger.debug("Connect");

            // Initialize connection to the service (encrypted connection only on API level 14 and above)
            boolean useEncrypted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

            _pusher = new Pusher(_pusherAppKey, new PusherOptions().setEncrypted(useEncrypted));
            // Listen to all states so that a DISCONNECTED change can schedule a reconnect.
            _pusher.connect(new PusherHandler(), ConnectionState.ALL);
        }
    }

    // Disconnect from the service, if not needed anymore
    private void _disconnectIfNeeded() {
        // Disconnect only when no channel remains.
        if(_pusher != null && _channels.size() <= 0) {
            _logger.debug("Disconnect");

            _pusher.disconnect();
            // Null marks the client as not connected. The next subscribe builds a new Pusher, and
            // a pending ReconnectTask then does nothing.
            _pusher = null;
        }
    }

    // Create a channel to listen for events, if the channel has not been created yet.
    private void _createChannelIfNeeded(String channelName) {
        if(!_channels.containsKey(channelName)) {
            _logger.debug("Create channel: "+ channelName);

            _channels.put(
                channelName,
                _pusher.subscribe(channelName)
            );
            _subscribers.put(channelName, 0);
        }
    }

    // Destroy a channel to listen for events, if there are no subscribers anymore.
    private void _destroyChannelIfNeeded(String channelName) {
        // At zero bindings, leave the channel on the service and remove both map entries.
        if(_subscribers.get(channelName) <= 0) {
            _logger.debug("Destroy channel: "+ channelName);

            _pusher.unsubscribe(channelName);
            _channels.remove(channelName);
            _subscribers.remove(channelName);
        }
    }

    // Schedule a reconnection
    private void _scheduleReconnection() {
        if(_pusher != null) {
            // Fixed 2000 ms delay with no backoff; another attempt is scheduled on each new
            // DISCONNECTED change.
            long retryDelay = 2000;

            _logger.debug("Reconnecting in "+ retryDelay +"ms");
            _handler.postDelayed(new ReconnectTask(), retryDelay);
        }
    }

    // State change received
    private void _onConnectionStateChange(ConnectionStateChange change) {
        _logger.debug("State changed : "+ change.getPreviousState() +" -> "+ change.getCurrentState());

        // Schedule a reconnection
        if(change.getCurrentState() == ConnectionState.DISCONNECTED) {
            _scheduleReconnection();
        }
    }


    /**
     * Task executed to attempt a new connection to the service.
     */
    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            // Check again, since the client may have disconnected or the state may have changed
            // during the delay.
            if(_pusher != null && _pusher.getConnection().getState() == ConnectionState.DISCONNECTED) {
                _logger.debug("Reconnecting");
                _pusher.connect();
            }
        }
    }

    /**
     * Handler of the low-level connection.
     */
    private class PusherHandler implements ConnectionEventListener {
        @Override
        public void onConnectionStateChange(final ConnectionStateChange change) {
            // Pass state changes to the main looper, where reconnects are scheduled.
            _handler.post(new Runnable() {
                public void run() {
                    // Pass to the client, to handle the connection state change logic
                    _onConnectionStateChange(change);
                }
            });
        }

        @Override
        public void onError(String message, String code, Exception e) {
            // Errors are only logged; reconnects are driven only by DISCONNECTED state changes.
            _logger.warn("onError code: "+ code +", message: "+ message +", exception: "+ (e != null ? e.getMessage() : null));
        }
    }
}
