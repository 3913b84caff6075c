package cn.lordario.kilo.jetbrains.config

import cn.lordario.kilo.jetbrains.common.RagSelectItem
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/**
 * Server hosts, GitLab credentials, the CodeRider login and the feature switches. One instance for
 * the whole application, so every project shares the same login.
 */
@Service(Service.Level.APP)
@State(name = "coderider-kilo.CockpitConfiguration", storages = [Storage("coderider-kilo/cockpit.xml")])
class CockpitConfiguration : PersistentStateComponent<CockpitConfiguration.CockpitState> {

    /**
     * Every field has a default so a missing saved value loads as the default.
     */
    class CockpitState {
        // 服务地址
        var coderiderServerHost: String = ""
        var gitlabHost: String = ""

        // GitLab 凭据：PAT 或 OAuth
        var gitlabPAT: String? = null
        var savePAT: Boolean = false
        var gitlabAccessToken: String? = null
        var gitlabRefreshToken: String? = null
        /**
         * Epoch seconds.
         */
        var gitlabAccessTokenExpiresAt: Long? = null
        var gitlabOAuthClientId: String? = null
        var gitlabOAuthScopes: String? = null

        // CodeRider 登录信息
        var coderiderAuthToken: String? = null
        /**
         * ISO-8601 date-time in UTC, as read with DateTimeFormatter.ISO_DATE_TIME.
         */
        var coderiderAuthTokenExpiredAt: String? = null
        var userId: String? = null
        var userName: String? = null
        var groupId: Long? = null

        // 公共配置
        var securityStatement: String? = null
        var gitlabPatUrl: String? = null
        var gitlabProjectPath: String? = null
        var ragServerEndpoint: String? = null

        // 功能开关
        var memoryOpen: Boolean = true
        var autoMemoryOpen: Boolean = false
        var chatEnabled: Boolean = true
        var dashboardOpen: Boolean = true

        // 知识库
        var rags: List<RagSelectItem> = emptyList()
        var selectedRags: List<RagSelectItem>? = null
    }

    private var config = CockpitState()

    override fun getState(): CockpitState = config

    override fun loadState(state: CockpitState) {
        config = state
    }

    companion object {
        fun getInstance(): CockpitConfiguration = service<CockpitConfiguration>()

        val instance: CockpitConfiguration
            @JvmName("instance") get() = getInstance()
    }

    /**
     * A login needs a server host, a GitLab credential and the user the server returned for it.
     * Logout clears the user, so a saved PAT alone does not count as logged in.
     */
    fun needLogin(): Boolean {
        return config.coderiderServerHost.isBlank() || config.userId.isNullOrBlank() || gitlabToken.isNullOrBlank()
    }

    val isLogin: Boolean
        get() = !needLogin()

    /**
     * An OAuth access token wins over a PAT.
     */
    val isOAuthLogin: Boolean
        @JvmName("isOAuthLoginProperty") get() = !config.gitlabAccessToken.isNullOrBlank()

    fun isOAuthLogin(): Boolean = isOAuthLogin

    /**
     * The GitLab credential in use: the OAuth access token after an OAuth login, else the PAT.
     */
    val gitlabToken: String?
        get() = if (isOAuthLogin) config.gitlabAccessToken else config.gitlabPAT

    var rags: List<RagSelectItem>
        get() = config.rags
        set(value) { config.rags = value }

    var selectedRags: List<RagSelectItem>?
        @JvmName("selectedRagsProperty") get() = config.selectedRags
        set(value) { config.selectedRags = value }

    fun getSelectedRags(): List<RagSelectItem>? = selectedRags

    /**
     * Looks in the synced knowledge bases first, then in the selected ones.
     */
    fun getRagByKbId(kbId: String): RagSelectItem? {
        return (config.rags + (config.selectedRags ?: emptyList())).firstOrNull { it.kbProjectId == kbId }
    }
}
