package cn.lordario.kilo.jetbrains.constants

import cn.lordario.kilo.jetbrains.common.Logger

/*
 * Addresses of the plug-in's pages. They are served under the custom scheme host
 * http://kilo-coderider (see factories/SchemeHandlerRegistrar); each page picks its view
 * (/chat, /login, /issue_mr, /modelConfig) from the route the plug-in posts to it, not from the URL.
 * A navigation inside one of the domains stays in the embedded browser.
 */

private const val SCHEME_HOST = "http://kilo-coderider"

/**
 * The chat page, which also shows the login view.
 */
const val pluginWebViewDomain = "$SCHEME_HOST/webview/"
const val pluginWebViewUrl = "${pluginWebViewDomain}index.html"

/**
 * The settings page.
 */
const val rulesWebViewDomain = "$SCHEME_HOST/rules/"
const val rulesWebViewUrl = "${rulesWebViewDomain}index.html"

const val workFlowWebViewDomain = "$SCHEME_HOST/workflow/"

val logger: Logger = Logger.getInstance("CodeRider")
