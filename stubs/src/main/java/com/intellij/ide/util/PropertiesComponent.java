// Stand-in for the IntelliJ Platform's PropertiesComponent (called members only).
package com.intellij.ide.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.application.PathManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/** Application-level values, kept as JSON in options/properties.json under the config folder. */
public final class PropertiesComponent {
    private static PropertiesComponent instance;

    private final Path file = Path.of(PathManager.getConfigPath(), "options", "properties.json");
    private final Map<String, String> values;

    private PropertiesComponent() {
        Map<String, String> loaded = null;
        try {
            if (Files.exists(file)) {
                loaded = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8),
                        new TypeToken<TreeMap<String, String>>() { }.getType());
            }
        } catch (Exception e) {
            System.err.println("PropertiesComponent: cannot read " + file + ": " + e);
        }
        values = loaded != null ? loaded : new TreeMap<>();
    }

    public static synchronized PropertiesComponent getInstance() {
        if (instance == null) instance = new PropertiesComponent();
        return instance;
    }

    public synchronized String getValue(String name) {
        return values.get(name);
    }

    public synchronized void setValue(String name, String value) {
        if (value == null) values.remove(name);
        else values.put(name, value);
        // Each change is written to disk at once, while the platform saves these values later with
        // its other settings.
        save();
    }

    /** A value equal to the default is removed rather than stored. */
    public void setValue(String name, String value, String defaultValue) {
        setValue(name, value == null || value.equals(defaultValue) ? null : value);
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new Gson().toJson(values), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("PropertiesComponent: cannot write " + file + ": " + e);
        }
    }
}
