// Stand-in for the com.sina.weibo.agent plug-in: runs a command of the hosted extension.
package com.sina.weibo.agent.actions

import com.intellij.openapi.project.Project
import com.sina.weibo.agent.core.ExtensionCommandLog

fun executeCommand(commandId: String, project: Project?, vararg args: Any?) {
    executeCommand(commandId, project, args, true)
}

/**
 * Without hasArgs the command is run with no arguments.
 */
fun executeCommand(commandId: String, project: Project?, args: Array<out Any?>, hasArgs: Boolean) {
    ExtensionCommandLog.print(commandId, if (hasArgs) args else emptyArray())
}
