/*
 * Carries only the fetched Show, which is set once at construction and never changed.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Show;

/**
 * The show was fetched anew.
 */
public class ShowUpdateSuccessEvent {
	private final Show _show;

	public ShowUpdateSuccessEvent(Show show) {
		_show = show;
	}

	public Show getShow() {
		return _show;
	}
}
