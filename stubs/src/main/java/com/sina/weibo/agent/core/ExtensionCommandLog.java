// Stand-in for the com.sina.weibo.agent plug-in: prints each command sent to the hosted extension.
package com.sina.weibo.agent.core;

import com.google.gson.Gson;

public final class ExtensionCommandLog {
    private static final Gson GSON = new Gson();

    private ExtensionCommandLog() {
    }

    /** One line: {@code [extension] <commandId> <args as a JSON array>}. */
    public static void print(String commandId, Object[] args) {
        System.out.println("[extension] " + commandId + " " + GSON.toJson(args == null ? new Object[0] : args));
    }
}
