/*
 * Stand-in for Google Play services (Google Analytics HitBuilders): only the screen view hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<>();
			params.put("&t", "screenview");
			return params;
		}
	}
}
