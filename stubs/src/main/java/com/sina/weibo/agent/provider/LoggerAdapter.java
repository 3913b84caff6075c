// Stand-in for the com.sina.weibo.agent plug-in: its logger type.
package com.sina.weibo.agent.provider;

public interface LoggerAdapter {
    void info(String message);

    void warn(String message);
}
