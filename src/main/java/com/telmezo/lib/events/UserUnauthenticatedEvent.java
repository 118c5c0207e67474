package com.telmezo.lib.events;

/**
 * The server refused the signed-in user's auth key (401 to an authenticated call).
 */
public class UserUnauthenticatedEvent {
}
