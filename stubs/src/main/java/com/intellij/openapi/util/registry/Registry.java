// Stand-in for the IntelliJ Platform's Registry: named values kept in memory.
package com.intellij.openapi.util.registry;

import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
    private static final ConcurrentHashMap<String, RegistryValue> VALUES = new ConcurrentHashMap<>();

    private Registry() {}

    public static RegistryValue get(String key) {
        // Unknown keys get a value holding null, so is(key) gives false. The platform throws
        // MissingResourceException for undefined keys.
        return VALUES.computeIfAbsent(key, RegistryValue::new);
    }

    public static boolean is(String key) {
        return get(key).asBoolean();
    }

    public static boolean is(String key, boolean defaultValue) {
        RegistryValue value = VALUES.get(key);
        return value == null || value.asString() == null ? defaultValue : value.asBoolean();
    }

    public static int intValue(String key, int defaultValue) {
        RegistryValue value = VALUES.get(key);
        if (value == null || value.asString() == null) return defaultValue;
        try {
            return Integer.parseInt(value.asString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
