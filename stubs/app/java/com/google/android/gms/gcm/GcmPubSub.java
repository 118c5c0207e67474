/*
 * Stand-in for Google Play services (GcmPubSub, push topic subscriptions). It records the topics
 * subscribed per registration token, one record per application; tests read it with getTopics.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

public class GcmPubSub {
	private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]{1,900}");
	private static final Map<Context, GcmPubSub> _instances = new WeakHashMap<>();

	private final Map<String, Set<String>> _topics = new HashMap<>();

	public static synchronized GcmPubSub getInstance(Context context) {
		Context app = context.getApplicationContext();
		GcmPubSub pubSub = _instances.get(app);
		if (pubSub == null) {
			pubSub = new GcmPubSub();
			_instances.put(app, pubSub);
		}
		return pubSub;
	}

	/**
	 * Unlike Google Play services, whose subscribe sends the request to the GCM service as a
	 * blocking network call, this stub only records the topic in memory and ignores extras.
	 */
	public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		_check(registrationToken, topic);
		Set<String> topics = _topics.get(registrationToken);
		if (topics == null) {
			topics = new HashSet<>();
			_topics.put(registrationToken, topics);
		}
		topics.add(topic);
	}

	/**
	 * This also only updates the in-memory record, and no network request is made.
	 */
	public synchronized void unsubscribe(String registrationToken, String topic) throws IOException {
		_check(registrationToken, topic);
		Set<String> topics = _topics.get(registrationToken);
		if (topics != null) {
			topics.remove(topic);
		}
	}

	/**
	 * Stand-in only: the topics ("/topics/...") subscribed with that token.
	 */
	public synchronized Set<String> getTopics(String registrationToken) {
		Set<String> topics = _topics.get(registrationToken);
		return topics != null ? new HashSet<>(topics) : new HashSet<String>();
	}

	private static void _check(String registrationToken, String topic) {
		if (registrationToken == null || registrationToken.isEmpty()) {
			throw new IllegalArgumentException("Invalid appInstanceToken: " + registrationToken);
		}
		if (topic == null || !TOPIC.matcher(topic).matches()) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
	}
}
