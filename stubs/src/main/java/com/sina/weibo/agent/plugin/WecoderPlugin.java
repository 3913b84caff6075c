// Stand-in for the com.sina.weibo.agent plug-in: its per-project service.
package com.sina.weibo.agent.plugin;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.sina.weibo.agent.core.JtbLoginSync;

@Service(Service.Level.PROJECT)
public final class WecoderPlugin {
    private final Project project;

    public WecoderPlugin(Project project) {
        this.project = project;
    }

    public static WecoderPlugin getInstance(Project project) {
        return project.getService(WecoderPlugin.class);
    }

    /**
     * Restarts the hosted extension of this project, which reads the shared login again; here it
     * only prints one line with that login.
     */
    public void reset() {
        System.out.println("[agent] reset " + project.getName() + " (login: " + JtbLoginSync.describe() + ")");
    }
}
