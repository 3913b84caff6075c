// Stand-in for the com.sina.weibo.agent plug-in: the channel to the hosted extension.
package com.sina.weibo.agent.ipc;

public interface RPCProtocol {
    Object getProxy(Object identifier);
}
