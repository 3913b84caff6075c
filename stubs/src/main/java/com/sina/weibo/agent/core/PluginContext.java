// Stand-in for the com.sina.weibo.agent plug-in: per-project context holding the extension channel.
package com.sina.weibo.agent.core;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.sina.weibo.agent.ipc.RPCProtocol;
import com.sina.weibo.agent.ipc.proxy.interfaces.ExtHostCommandsProxy;
import java.util.concurrent.CompletableFuture;

@Service(Service.Level.PROJECT)
public final class PluginContext {
    /**
     * Here a contributed command is only printed and answered at once with a completed future of
     * null, where the plug-in's channel passes it on to the hosted extension.
     */
    private final ExtHostCommandsProxy commands = (id, args) -> {
        ExtensionCommandLog.print(id, args);
        return CompletableFuture.completedFuture(null);
    };
    private final RPCProtocol rpcProtocol = identifier ->
            ServiceProxyRegistry.ExtHostContext.extHostCommands.equals(identifier) ? commands : null;

    public PluginContext(Project project) {
    }

    public static PluginContext getInstance(Project project) {
        return project.getService(PluginContext.class);
    }

    public RPCProtocol getRpcProtocol() {
        return rpcProtocol;
    }
}
