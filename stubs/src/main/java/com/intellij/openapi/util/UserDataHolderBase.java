// Stand-in for the IntelliJ Platform's UserDataHolderBase (a map of keys to values).
package com.intellij.openapi.util;

import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder {
    private final ConcurrentHashMap<Key<?>, Object> userData = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }
}
