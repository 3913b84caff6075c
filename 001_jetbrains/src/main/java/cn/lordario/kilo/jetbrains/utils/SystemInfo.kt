package cn.lordario.kilo.jetbrains.utils

import cn.lordario.kilo.jetbrains.common.RagSelectItem
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

/**
 * IDE, operating system and plugin version on one line, for logs and as the user agent.
 */
fun getSystemInfo(): String {
    val ide = ApplicationInfo.getInstance().fullApplicationName
    val os = "${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})"
    val version = PluginManagerCore.getPlugin(PluginId.getId("com.gitlab.coderider"))?.version ?: "unknown"
    return "$ide; $os; CodeRider-Kilo/$version"
}

/**
 * The synced knowledge base built from this workspace's GitLab project, or null when there is
 * none.
 */
fun getWorkSpaceRagStatus(project: Project): RagSelectItem? {
    val gitlabPath = getGitlabPath(project) ?: return null
    return CockpitConfiguration.getInstance().rags.firstOrNull { it.path == gitlabPath }
}
