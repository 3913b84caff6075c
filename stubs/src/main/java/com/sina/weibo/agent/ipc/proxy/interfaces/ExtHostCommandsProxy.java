// Stand-in for the com.sina.weibo.agent plug-in: the hosted extension's commands.
package com.sina.weibo.agent.ipc.proxy.interfaces;

import java.util.concurrent.CompletableFuture;

public interface ExtHostCommandsProxy {
    CompletableFuture<Object> executeContributedCommand(String id, Object... args);
}
