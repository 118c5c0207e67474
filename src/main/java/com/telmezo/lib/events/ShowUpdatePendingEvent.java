package com.telmezo.lib.events;

/**
 * A sync of the app record, its show and episodes has started.
 */
public class ShowUpdatePendingEvent {
}
