// Stand-in for the com.sina.weibo.agent plug-in: the hosted extension's page.
package com.sina.weibo.agent.webview;

/** The page of the hosted extension; what the plug-in posts to it is printed as one line. */
public class WebViewInstance {
    /** Prints {@code [agent-page] <json>}. */
    public void postMessageToWebView(String json) {
        System.out.println("[agent-page] " + json.replace("\r", "").replace('\n', ' '));
    }
}
