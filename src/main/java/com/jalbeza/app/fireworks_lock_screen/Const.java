package com.jalbeza.app.fireworks_lock_screen;

/**
 * Marks the app's screens. It holds no members: the activities that implement it read their
 * settings through Preferences.
 */
public interface Const {
}
