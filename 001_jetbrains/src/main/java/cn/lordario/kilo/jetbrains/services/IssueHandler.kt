package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.common.GetResponse
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.utils.getGitlabPath
import cn.lordario.kilo.jetbrains.utils.sendToWebview
import cn.lordario.kilo.jetbrains.utils.webLaunchInScope

import com.intellij.openapi.project.Project

/**
 * The issue and merge-request page (route /issue_mr) of the chat page and of the hosted page.
 */
object IssueHandler {
    private val logger = Logger.getInstance("IssueHandler")

    /**
     * Looks up the project's GitLab project (from its git remote) with its open issues and merge
     * requests, remembers its path in the settings, and posts `{"type":"issueMrInit","payload":
     * {gitlabHost, projectPath, project, issues, mergeRequests}}` to both pages; "error" replaces
     * the lists when the project has no GitLab remote or GitLab fails. Returns at once.
     */
    fun initIssueMr(project: Project) {
        webLaunchInScope {
            val state = CockpitConfiguration.getInstance().state
            val path = getGitlabPath(project)
            val payload = mutableMapOf<String, Any?>("gitlabHost" to state.gitlabHost, "projectPath" to path)
            try {
                val gitlabProject = GitlabService.getProjectByPath(path)
                    ?: throw IllegalStateException("No GitLab project found for this project (${path ?: "no git remote"}).")
                state.gitlabProjectPath = gitlabProject.pathWithNamespace
                val id = gitlabProject.id.toString()
                payload["project"] = GitlabService.getProject(id)
                payload["issues"] = GitlabService.listIssues(id)
                payload["mergeRequests"] = GitlabService.listMergeRequests(id)
            } catch (e: Exception) {
                logger.warn("initIssueMr failed: ${e.message}")
                payload["error"] = e.message
            }
            val msg = GetResponse("issueMrInit", payload)
            sendToAgentPage(msg, project)
            sendToWebview(msg, project)
        }
    }
}
