package com.galravo.lib;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Application with an in-memory cache for values shared between screens for the life of the process.
 */
public class BaseLibApplication extends Application {
    private final Map<String, Object> cache = new HashMap<>();

    public synchronized Object getCache(String key) {
        return cache.get(key);
    }

    public synchronized void putCache(String key, Object value) {
        cache.put(key, value);
    }
}
