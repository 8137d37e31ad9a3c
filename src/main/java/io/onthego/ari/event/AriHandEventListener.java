/*
 * Marker supertype that every Listener interface in these event classes extends.
 */
package io.onthego.ari.event;

public interface AriHandEventListener {}
