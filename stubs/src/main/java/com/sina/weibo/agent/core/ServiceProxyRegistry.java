// Stand-in for the com.sina.weibo.agent plug-in: names of the proxies on the extension channel.
package com.sina.weibo.agent.core;

public final class ServiceProxyRegistry {
    private ServiceProxyRegistry() {
    }

    public static final class ExtHostContext {
        public static final String extHostCommands = "ExtHostCommands";

        private ExtHostContext() {
        }
    }
}
