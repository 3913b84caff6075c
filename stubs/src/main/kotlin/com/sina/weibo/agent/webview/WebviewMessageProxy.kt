// Stand-in for the com.sina.weibo.agent plug-in: a listener for the hosted page's messages.
package com.sina.weibo.agent.webview

import com.intellij.openapi.project.Project

interface WebviewMessageProxy {
    /** Returns true when the message was handled. */
    suspend fun execute(msg: String?, project: Project, webViewInstance: WebViewInstance): Boolean
}
