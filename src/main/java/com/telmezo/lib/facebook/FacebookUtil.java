package com.telmezo.lib.facebook;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts Facebook permissions into read and publish ones (as the SDK does: "publish*", "manage*",
 * "ads_management", "create_event", "rsvp_event" are publish) and finds those a session lacks.
 * Every list returned is a new one, in the given order; the read and publish ones drop repeats.
 * The session taken by the read and publish getters doesn't change their answer.
 */
public class FacebookUtil {

	/**
	 * The read permissions of the list(s).
	 */
	public static List<String> getReadPermissions(Session session, List<String> required) {
		return filterPermissions(required, false);
	}

	public static List<String> getReadPermissions(Session session, List<String> required, List<String> optional) {
		return filterPermissions(_join(required, optional), false);
	}

	/**
	 * The publish permissions of the list(s).
	 */
	public static List<String> getPublishPermissions(Session session, List<String> required) {
		return filterPermissions(required, true);
	}

	public static List<String> getPublishPermissions(Session session, List<String> required, List<String> optional) {
		return filterPermissions(_join(required, optional), true);
	}

	/**
	 * The permissions the session has not been granted.
	 */
	public static List<String> getMissingPermissions(Session session, List<String> permissions) {
		List<String> granted = session.getPermissions();
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (!granted.contains(permission)) {
				missing.add(permission);
			}
		}
		return missing;
	}

	/**
	 * The publish permissions of the list when publish is true, else its read permissions.
	 */
	public static List<String> filterPermissions(List<String> permissions, boolean publish) {
		List<String> result = new ArrayList<>();
		for (String permission : permissions) {
			if (_isPublishPermission(permission) == publish && !result.contains(permission)) {
				result.add(permission);
			}
		}
		return result;
	}

	private static boolean _isPublishPermission(String permission) {
		return permission.startsWith("publish") || permission.startsWith("manage")
			|| permission.equals("ads_management") || permission.equals("create_event")
			|| permission.equals("rsvp_event");
	}

	private static List<String> _join(List<String> first, List<String> second) {
		List<String> joined = new ArrayList<>(first);
		joined.addAll(second);
		return joined;
	}
}
