package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.common.Command
import cn.lordario.kilo.jetbrains.common.GetResponse
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.editor.MyVirtualFile
import cn.lordario.kilo.jetbrains.utils.getGitlabPath

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.sina.weibo.agent.webview.WebViewManager

import java.util.concurrent.ConcurrentHashMap

/**
 * Posts a message to the hosted extension's page of the project.
 */
internal fun sendToAgentPage(msg: Any, project: Project) {
    WebViewManager.getInstance(project).latestWebView?.postMessageToWebView(Gson().toJson(msg))
}

/**
 * The issue and merge-request requests of the hosted page (`{"command", "requestId", "payload"}`)
 * and its "command" messages that open GitLab content. A request's payload names the project by
 * "projectId" (id or path; the project's own GitLab path when absent) and the issue or merge
 * request by "iid". The answer is `<command>Response` with the GitLab JSON, or `<command>Error`.
 */
object GitlabHandler {
    private val logger = Logger.getInstance("GitlabHandler")
    private val gson = Gson()

    /**
     * Identical JSON reuses one file, so the same issue maps to the same editor tab.
     */
    private val openFiles = ConcurrentHashMap<String, MyVirtualFile>()

    /**
     * True when the message was handled here; "command" messages with other ids are left to the
     * hosted extension.
     */
    suspend fun handle(project: Project, command: String, msg: String): Boolean {
        val json = JsonParser.parseString(msg).asJsonObject
        val requestId = json["requestId"]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        val payload = json["payload"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        when (command) {
            "issueMrGetIssue" -> reply(project, command, requestId) {
                GitlabService.getIssue(projectOf(project, payload), iidOf(payload))
            }

            "issueMrGetDiff" -> reply(project, command, requestId) {
                GitlabService.getMergeRequestChanges(projectOf(project, payload), iidOf(payload))
            }

            "issueMrOpenProject" -> reply(project, command, requestId) {
                val gitlabProject = GitlabService.getProject(projectOf(project, payload))
                gitlabProject["web_url"]?.asString?.let { BrowserUtil.browse(it) }
                gitlabProject
            }

            "command" -> {
                val cmd = gson.fromJson(msg, Command::class.java)
                if (cmd.id != "coderider-kilo.gl.showRichContent") return false
                val issueJson = json["args"]?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: return true
                showRichContent(project, issueJson)
            }

            else -> return false
        }
        return true
    }

    /**
     * Opens the issue JSON as a Markdown file in an editor tab.
     */
    fun showRichContent(project: Project, issueJson: JsonObject) {
        val file = openFiles.computeIfAbsent(issueJson.toString()) { MyVirtualFile(issueJson) }
        invokeLater {
            FileEditorManager.getInstance(project).openFile(file, true)
        }
    }

    private fun projectOf(project: Project, payload: JsonObject): String =
        payload["projectId"]?.takeIf { it.isJsonPrimitive }?.asString
            ?: getGitlabPath(project)
            ?: throw IllegalArgumentException("The project has no GitLab remote; projectId is required.")

    private fun iidOf(payload: JsonObject): Long =
        payload["iid"]?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull()
            ?: throw IllegalArgumentException("iid is required.")

    private suspend fun reply(project: Project, command: String, requestId: String, block: suspend () -> Any) {
        try {
            sendToAgentPage(GetResponse("${command}Response", block(), requestId), project)
        } catch (e: Exception) {
            logger.warn("$command failed: ${e.message}")
            sendToAgentPage(
                mapOf("type" to "${command}Error", "requestId" to requestId, "message" to (e.message ?: "unknown error")),
                project
            )
        }
    }
}
