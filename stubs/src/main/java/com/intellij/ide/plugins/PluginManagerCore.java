// Stand-in for the IntelliJ Platform's PluginManagerCore (called members only).
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Knows the one plug-in whose META-INF/plugin.xml is on the class path. */
public final class PluginManagerCore {
    private PluginManagerCore() {
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        if (id == null) return null;
        // Unlike the IntelliJ Platform, which looks among loaded plug-ins, this stub reads only
        // the first META-INF/plugin.xml on the class path.
        String xml = readPluginXml();
        if (xml == null || !id.getIdString().equals(tag(xml, "id"))) return null;
        String version = tag(xml, "version");
        return () -> version;
    }

    private static String readPluginXml() {
        try (InputStream in = PluginManagerCore.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
