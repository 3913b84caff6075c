// Stand-in for the com.sina.weibo.agent plug-in: the hosted extension's page.
package com.sina.weibo.agent.webview;

public class WebViewInstance {
}
