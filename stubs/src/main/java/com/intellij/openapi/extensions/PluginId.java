// Stand-in for the IntelliJ Platform's PluginId (called members only).
package com.intellij.openapi.extensions;

import java.util.concurrent.ConcurrentHashMap;

public final class PluginId implements Comparable<PluginId> {
    private static final ConcurrentHashMap<String, PluginId> IDS = new ConcurrentHashMap<>();
    private final String idString;

    private PluginId(String idString) {
        this.idString = idString;
    }

    public static PluginId getId(String idString) {
        return IDS.computeIfAbsent(idString, PluginId::new);
    }

    public static PluginId findId(String idString) {
        return IDS.get(idString);
    }

    public String getIdString() { return idString; }

    @Override
    public int compareTo(PluginId o) { return idString.compareTo(o.idString); }

    @Override
    public String toString() { return idString; }
}
