// Stand-in for the IntelliJ Platform's PathManager: the config folder comes from the system property
// "idea.config.path" (default: <java.io.tmpdir>/ide-standin/config), the system folder from "idea.system.path".
package com.intellij.openapi.application;

import java.io.File;

public final class PathManager {
    private PathManager() {}

    private static String base() {
        // Defaults sit under the temp folder here, whereas the platform defaults to per-user
        // folders; blank properties count as unset.
        return new File(System.getProperty("java.io.tmpdir"), "ide-standin").getPath();
    }

    public static String getConfigPath() {
        String path = System.getProperty("idea.config.path");
        return path != null && !path.isBlank() ? path : new File(base(), "config").getPath();
    }

    public static String getSystemPath() {
        String path = System.getProperty("idea.system.path");
        return path != null && !path.isBlank() ? path : new File(base(), "system").getPath();
    }

    public static String getPluginsPath() {
        String path = System.getProperty("idea.plugins.path");
        return path != null && !path.isBlank() ? path : new File(getConfigPath(), "plugins").getPath();
    }

    public static String getLogPath() {
        String path = System.getProperty("idea.log.path");
        return path != null && !path.isBlank() ? path : new File(getSystemPath(), "log").getPath();
    }
}
