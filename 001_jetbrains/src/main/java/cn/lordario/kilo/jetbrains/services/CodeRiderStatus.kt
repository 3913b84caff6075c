package cn.lordario.kilo.jetbrains.services

/**
 * What the status bar widget shows.
 */
enum class CodeRiderStatus(val text: String) {
    NEEDS_LOGIN("Login required"),
    LOGGED_IN("Ready"),
    THINKING("Thinking..."),
}

/**
 * Set through updateCodeRiderStatus, which refreshes the widgets.
 */
var codeRiderStatus: CodeRiderStatus = CodeRiderStatus.NEEDS_LOGIN
