package com.quarovel.karasawa.util;

/**
 * Marker interface that the app's classes implement.
 */
public interface Constants {
}
