package cn.lordario.kilo.jetbrains.utils

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import com.intellij.openapi.project.Project
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.EditList
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

private val logger = Logger.getInstance("GitUtils")

/**
 * Runs git with the given arguments in dir. Returns stdout, or null when git cannot be started,
 * exits non-zero or runs longer than a minute.
 */
private fun runGit(dir: String, args: List<String>): String? {
    return try {
        val process = ProcessBuilder(listOf("git") + args)
            .directory(File(dir))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader(StandardCharsets.UTF_8).readText()
        if (!process.waitFor(1, TimeUnit.MINUTES)) {
            process.destroyForcibly()
            return null
        }
        if (process.exitValue() == 0) output else null
    } catch (e: Exception) {
        logger.warn("git ${args.joinToString(" ")} failed", e)
        null
    }
}

/**
 * Unified diff of the file against HEAD, staged and unstaged edits together. For a moved file both
 * paths are given. Returns "" when there is no diff or git fails.
 */
fun getGitDiff(project: Project, beforePath: String?, afterPath: String?): String {
    val root = project.basePath ?: return ""
    val paths = listOfNotNull(beforePath, afterPath).distinct()
    if (paths.isEmpty()) return ""
    return runGit(root, listOf("diff", "HEAD", "--") + paths) ?: ""
}

/**
 * Line edits between two texts, with both sides as JGit texts.
 */
internal fun diffLines(before: String, after: String): Triple<RawText, RawText, EditList> {
    val a = RawText(before.toByteArray(StandardCharsets.UTF_8))
    val b = RawText(after.toByteArray(StandardCharsets.UTF_8))
    val edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
        .diff(RawTextComparator.DEFAULT, a, b)
    return Triple(a, b, edits)
}

/**
 * Unified diff of two texts. The paths only label the two sides.
 */
fun getDiffByPathAndContent(
    project: Project,
    beforePath: String,
    afterPath: String,
    beforeContent: String,
    afterContent: String
): String {
    val (a, b, edits) = diffLines(beforeContent, afterContent)
    val out = ByteArrayOutputStream()
    out.write("--- $beforePath\n+++ $afterPath\n".toByteArray(StandardCharsets.UTF_8))
    DiffFormatter(out).use { it.format(edits, a, b) }
    return out.toString(StandardCharsets.UTF_8)
}

/**
 * The "namespace/project" path of the project's GitLab repository, taken from the "origin" remote
 * (or the first remote). Null when the project has no git remote.
 */
fun getGitlabPath(project: Project): String? {
    val root = project.basePath ?: return null
    val remote = runGit(root, listOf("remote"))?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }
        ?.let { remotes -> if ("origin" in remotes) "origin" else remotes.firstOrNull() }
        ?: return null
    val url = runGit(root, listOf("remote", "get-url", remote))?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return remoteUrlToProjectPath(url)
}

/**
 * For example "git@host:group/sub/app.git", "ssh://git@host:2222/group/app.git" and
 * "https://host/group/app.git" give "group/sub/app" and "group/app". A URL under the configured
 * GitLab host keeps only the part after the host, so a host with a path prefix is handled too.
 */
private fun remoteUrlToProjectPath(url: String): String? {
    val gitlabHost = CockpitConfiguration.getInstance().state.gitlabHost.trim().removeSuffix("/")
    val path = when {
        gitlabHost.isNotEmpty() && url.startsWith("$gitlabHost/") -> url.removePrefix("$gitlabHost/")
        url.contains("://") -> url.substringAfter("://").substringAfter('/')
        url.contains(':') -> url.substringAfter(':')
        else -> return null
    }
    return path.trim('/').removeSuffix(".git").takeIf { it.contains('/') }
}
