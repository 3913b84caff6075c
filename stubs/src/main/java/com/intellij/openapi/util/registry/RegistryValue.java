// Stand-in for the IntelliJ Platform's RegistryValue (called members only).
package com.intellij.openapi.util.registry;

public final class RegistryValue {
    private final String key;
    private volatile String value;

    RegistryValue(String key) {
        this.key = key;
    }

    public String getKey() { return key; }

    public String asString() { return value; }

    public boolean asBoolean() { return Boolean.parseBoolean(value); }

    /**
     * Both setters only store the text, while the platform also notifies listeners.
     */
    public void setValue(boolean value) { this.value = Boolean.toString(value); }

    public void setValue(String value) { this.value = value; }

    @Override
    public String toString() { return key + "=" + value; }
}
