/*
 * Exercises the persisted plugin settings and two diff helpers. CockpitConfiguration is saved
 * through the application and loaded into a fresh instance to show that a login survives.
 * ModelsConfiguration is checked for the order of its model list and its fallbacks when a chosen
 * key is gone. DiffService and getGitDiff run against real text and a real git repository.
 */
package cn.lordario.kilo.jetbrains.config

import cn.lordario.kilo.jetbrains.utils.DiffService
import cn.lordario.kilo.jetbrains.utils.getGitDiff
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.ProjectManager
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConfigTest {
    init {
        // Each test instance points the config path at a new temporary directory before its test
        // runs.
        System.setProperty("idea.config.path", Files.createTempDirectory("kilo-config").toString())
    }

    /** Loads saved state into a new component, as the stand-in does when a service is created. */
    private fun <T : PersistentStateComponent<*>> reload(component: T): T = component.also {
        // loadState is reached by reflection, and invoking it with a null receiver works only
        // because the method is static.
        ComponentManagerImpl::class.java.getDeclaredMethod("loadState", PersistentStateComponent::class.java)
            .apply { isAccessible = true }.invoke(null, it)
    }

    @Test
    fun `a login survives a save and a reload, and each login kind decides needLogin`() {
        val config = CockpitConfiguration.getInstance()
        // A fresh configuration has no login.
        assertTrue(config.needLogin())
        // A host, a PAT and a user id together count as a login, and not as an OAuth one.
        config.state.apply { coderiderServerHost = "http://host"; gitlabPAT = "pat"; userId = "7" }
        assertFalse(config.needLogin())
        assertFalse(config.isOAuthLogin)
        // Writes the state out, so the new instance below can only see the PAT through what was
        // saved.
        ApplicationManager.getApplication().saveAll()
        val reloaded = reload(CockpitConfiguration())
        assertEquals("pat", reloaded.gitlabToken)
        assertFalse(reloaded.needLogin())

        // An OAuth access token takes precedence over the PAT in gitlabToken.
        config.state.apply { gitlabAccessToken = "oauth" }
        assertEquals("oauth", config.gitlabToken)
        // Without userId, a login is needed again even though the PAT is still set.
        config.state.apply { userId = null }
        assertTrue(config.needLogin(), "a kept PAT alone is no login")
    }

    @Test
    fun `models are chosen by key, with the server model and the defaults as fallback`() {
        val models = ModelsConfiguration()
        // With nothing configured, the current chat model is the one keyed "server".
        assertEquals("server", models.currentChatModel.key)
        models.state.apply {
            serverLoomModel = ModelsConfiguration.ModelConfig(key = "server/big", id = "big")
            maasModels = listOf(ModelsConfiguration.ModelConfig(key = "maas/small", id = "small",
                params = ModelsConfiguration.Params(contextWindow = mapOf("input" to "4096"))))
            this.models = listOf(ModelsConfiguration.ModelConfig(key = "ollama/mine", id = "mine"))
        }
        // The server model comes first, then the maas models; custom models stay out while
        // customModelAvailable is false.
        assertEquals(listOf("server/big", "maas/small"), models.loomModels.keys.toList())
        models.state.customModelAvailable = true
        // Once custom models are allowed, they are appended at the end.
        assertEquals("ollama/mine", models.loomModels.keys.last())
        models.state.chatModelKey = "maas/small"
        // The "input" entry of contextWindow is parsed, so "4096" gives 4096.
        assertEquals(4096, models.currentChatModel.getContextLength(true))
        models.state.chatModelKey = "gone/model"
        // An unknown key falls back to the server model, and because that model has no params, the
        // context length is DEFAULT_CONTEXT_LENGTH.
        assertEquals("server/big", models.currentChatModelId)
        assertEquals(ModelsConfiguration.DEFAULT_CONTEXT_LENGTH, models.currentChatModel.getContextLength(true))
    }

    @Test
    fun `DiffService counts a changed line once each way`() {
        val counts = CompletableFuture<Pair<Int, Int>>()
        // The result arrives through a callback. b→B is one addition and one removal, and d is one
        // more addition, so the pair is 2 added to 1 removed.
        DiffService.submitDiff("a\nb\nc\n", "a\nB\nc\nd\n") { counts.complete(it) }
        assertEquals(2 to 1, counts.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun `the git diff of a file against HEAD in a real repository`() {
        val dir = Files.createTempDirectory("kilo-git").toFile()
        // user.name and user.email are passed with -c so the commit works without a global
        // identity; the exit code returned by waitFor is ignored.
        fun git(vararg args: String) = ProcessBuilder("git", "-c", "user.name=t", "-c", "user.email=t@t", *args)
            .directory(dir).redirectErrorStream(true).start().waitFor()
        git("init", "-q")
        File(dir, "a.txt").writeText("old\n")
        git("add", ".")
        git("commit", "-qm", "first")
        File(dir, "a.txt").writeText("new\n")
        // The project is opened on the temporary directory so the diff is taken in that
        // repository.
        val project = ProjectManager.getInstance().openProject(dir.path)
        val diff = getGitDiff(project, "a.txt", "a.txt")
        assertTrue("-old" in diff && "+new" in diff, diff)
        // With both paths null, the diff is empty.
        assertEquals("", getGitDiff(project, null, null))
    }
}
