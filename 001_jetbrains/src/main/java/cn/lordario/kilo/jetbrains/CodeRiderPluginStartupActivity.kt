/*
 * Runs per-project plugin setup on a pooled thread so the suspend startup call returns at once: it
 * turns off out-of-process JCEF rendering through a reflective registry lookup, starts tracking,
 * registers a login-sync payload provider built from CockpitConfiguration state, and adds a
 * webview message proxy. When no login is needed, afterLoginSuccess subscribes editor listeners
 * and, inside a coroutine, reads each open file's PSI under a read action before adding inline
 * code block buttons on the EDT. afterLoginOut clears those buttons and listeners from every open
 * text editor. The activity is registered as a child disposable of the project, so dispose records
 * changed bytes when the project closes.
 */
package cn.lordario.kilo.jetbrains

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.edit.InlineButtonService
import cn.lordario.kilo.jetbrains.editor.settings.RuleFilePreCloseCheck
import cn.lordario.kilo.jetbrains.listener.MyEditorListener
import cn.lordario.kilo.jetbrains.services.CockpitChatPluginService
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.ProxyMessageService
import cn.lordario.kilo.jetbrains.utils.getSystemInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiFile
import com.sina.weibo.agent.core.JtbLoginSync
import com.sina.weibo.agent.webview.WebViewManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * CodeRider plugin startup activity.
 * Sets up login sync, editor listeners and inline code block buttons.
 */
class CodeRiderPluginStartupActivity : ProjectActivity, Disposable, DumbAware {

    override suspend fun execute(project: Project) {
        // With the project as parent, dispose below runs when the project is disposed.
        Disposer.register(project, this)
        // Ensure plugin initialization doesn't block startup using application pooled thread
        val application = ApplicationManager.getApplication()
        // initializePlugin runs on the pooled thread, so none of the setup below holds up execute.
        application.executeOnPooledThread {
            initializePlugin(project)
        }
    }

    private fun initializePlugin(project: Project) {
        // Disable out-of-process CEF rendering through the registry, looked up reflectively.
        try {
            // If any of these reflective lookups or calls throws, control jumps to the catch, and
            // startTrackTimer in the same try is skipped too.
            val registryClass = Class.forName("com.intellij.openapi.util.registry.Registry")
            val getMethod = registryClass.getMethod("get", String::class.java)
            val registryValue = getMethod.invoke(null, "ide.browser.jcef.out-of-process.enabled")
            val setValueMethod = registryValue.javaClass.getMethod("setValue", Boolean::class.javaPrimitiveType)
            setValueMethod.invoke(registryValue, false)

            CoderiderTrackClient.startTrackTimer()
        } catch (e: Exception) {
            logger.info("Error during plugin initialization: ${e.message}")
        }
        logger.info("CodeRider [${getSystemInfo()}] is starting now.")

        // Register the login sync payload provider, built from the current CockpitConfiguration state.
        JtbLoginSync.registerPayloadProvider("cockpit") {
            // The provider returns null, meaning no payload, when the auth token is blank, when
            // either host is blank after trimming and dropping one trailing slash, or when the
            // chosen credential is blank; for example " host/ " becomes "host".
            try {
                val cs = CockpitConfiguration.getInstance()
                val st = cs.state
                val token = st.coderiderAuthToken
                if (token.isNullOrBlank()) return@registerPayloadProvider null
                // saToken holds the normalized gitlabHost value and is passed as the second
                // payload field in both modes.
                val saToken = st.gitlabHost.trim().removeSuffix("/")
                val coderider = st.coderiderServerHost.trim().removeSuffix("/")
                if (saToken.isBlank() || coderider.isBlank()) return@registerPayloadProvider null
                // OAuth mode takes precedence over PAT
                val oauthTok = st.gitlabAccessToken
                // A whitespace-only OAuth token counts as blank, so it falls through to the PAT
                // path instead of producing an OAuth payload.
                if (!oauthTok.isNullOrBlank()) {
                    val tok = st.gitlabAccessToken?.trim() ?: return@registerPayloadProvider null
                    if (tok.isBlank()) return@registerPayloadProvider null
                    // The OAuth payload adds refresh token, expiry, client id and scopes after the
                    // six fields it shares with the PAT payload; the sixth field is null in both.
                    return@registerPayloadProvider JtbLoginSync.Payload(
                        "oauth",
                        saToken,
                        coderider,
                        tok,
                        st.savePAT,
                        null,
                        st.gitlabRefreshToken,
                        st.gitlabAccessTokenExpiresAt,
                        st.gitlabOAuthClientId,
                        st.gitlabOAuthScopes,
                    )
                }
                // Only reached when no non-blank OAuth token exists; a missing or blank PAT yields
                // null.
                val pat = st.gitlabPAT?.trim()
                if (pat.isNullOrBlank()) return@registerPayloadProvider null
                JtbLoginSync.Payload(
                    "pat",
                    saToken,
                    coderider,
                    pat,
                    st.savePAT,
                    null,
                )
            } catch (t: Throwable) {
                // Any throwable while reading configuration is logged at debug level and turned
                // into a null payload, so it never propagates out of the provider.
                logger.debug("Failed to build sync-login payload from CockpitConfiguration: ${t.message}")
                null
            }
        }

        // Editor integration is only set up from here when the configuration reports that no login
        // is needed.
        if (!CockpitConfiguration.getInstance().needLogin()) {
            afterLoginSuccess(project)
        }

        // Register the webview message proxy
        try {
            // This runs whatever the login state; a failure is only logged and does not undo the
            // earlier steps.
            val manage = project.getService(WebViewManager::class.java)
            manage.addProxy(ProxyMessageService())
            logger.info("RunVSAgent startup invoked successfully.")
        } catch (t: Throwable) {
            logger.info("Failed to start RunVSAgent: ${t.message}")
        }
    }

    fun afterLoginSuccess(project: Project) {
        val cockpitChatPluginService = project.getService(CockpitChatPluginService::class.java)
        val myEditorListener = project.service<MyEditorListener>()
        // connect() is called with no parent disposable, so this subscription lasts as long as the
        // project's message bus, and each call of this method adds another one.
        project.messageBus.connect().subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            myEditorListener
        )

        // Subscribe to before-close file editor events
        val ruleFileListener = project.service<RuleFilePreCloseCheck>()
        // The Before topic delivers events before an editor closes, which lets the rule-file check
        // act first.
        project.messageBus.connect().subscribe(
            FileEditorManagerListener.Before.FILE_EDITOR_MANAGER,
            ruleFileListener
        )

        // Generate inline buttons on code blocks within open file
        val openFiles = FileEditorManager.getInstance(project).openFiles
        // A new scope is created on each call rather than using the class's scope field, and
        // nothing here cancels it.
        val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        coroutineScope.launch {
            for (openFile in openFiles) {
                // Looking up PSI needs read access, hence the ReadAction on the IO thread; the
                // result is null when the file has no PSI.
                val psiFile = ReadAction.compute<PsiFile?, RuntimeException> {
                    openFile.findPsiFile(project)
                }

                // Editor lookup and listener registration happen on the EDT.
                withContext(Dispatchers.EDT) {
                    val fileEditorManager = FileEditorManager.getInstance(project)
                    val editors = fileEditorManager.getEditors(openFile)
                    val filterIsInstance = editors.filterIsInstance(TextEditor::class.java)
                    for (textEditor in filterIsInstance) {
                        val inlineButtonService = project.service<InlineButtonService>()
                        val editor = textEditor.editor
                        // Button generation is deferred to a later EDT event, while
                        // registerListeners just below runs at once in the current one.
                        invokeLater {
                            if (psiFile != null) {
                                inlineButtonService.generateAllCodeBlockCallButton(psiFile, editor)
                            }
                        }
                        inlineButtonService.registerListeners(editor)
                    }
                }
            }

            // Runs after every open file has been handled; workspacePaths becomes the project base
            // path, or an empty array when there is none.
            withContext(Dispatchers.EDT) {
                cockpitChatPluginService?.let {
                    it.workspacePaths = if (project.basePath != null) {
                        arrayOf(project.basePath!!)
                    } else {
                        emptyArray()
                    }
                }
            }
        }
    }

    fun afterLoginOut(project: Project) {
        // The list of open files is taken on the calling thread; removing buttons and
        // unregistering listeners happens afterwards on the EDT.
        val openFiles = FileEditorManager.getInstance(project).openFiles
        invokeLater {
            for (openFile in openFiles) {
                val fileEditorManager = FileEditorManager.getInstance(project)
                val editors = fileEditorManager.getEditors(openFile)
                val filterIsInstance = editors.filterIsInstance(TextEditor::class.java)
                for (textEditor in filterIsInstance) {
                    val inlineButtonService = project.service<InlineButtonService>()
                    val editor = textEditor.editor
                    inlineButtonService.cleanAllCodeBlockCallButton(editor)
                    inlineButtonService.unregisterListeners(editor)
                }
            }
        }
    }


    /**
     * Gives callers the class-level scope, whose SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    fun getScope(): CoroutineScope {
        return scope
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun dispose() {
        // Called when the project is disposed, through the registration made in execute.
        CoderiderTrackClient.recordTotalBytesChanged()
    }
}

/**
 * A top-level value, so the payload provider lambda and every method above share one logger.
 */
val logger: Logger = Logger.getInstance("CodeRiderPluginStartupActivity")
