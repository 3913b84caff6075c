package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.client.coderiderAuthToken
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import com.sina.weibo.agent.core.JtbLoginSync
import standin.servers.StandInServer
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/**
 * OAuth login from the hosted page against the stand-in GitLab, which checks the PKCE S256
 * challenge on the token exchange; the expiry it stores and its refresh; a second login while one
 * waits is refused.
 */
class OAuthLoginTest {
    private fun login(gitlab: String, coderider: String) =
        """agent-page {"command":"loginViaOAuth","payload":{"gitlabHost":"$gitlab/","coderiderHost":"$coderider","clientId":"standin-app"}}"""

    @Test
    fun `OAuth login with PKCE, token expiry and refresh, a waiting login refuses a second`() {
        StandInFixture(loggedIn = false).use { f -> test(f) }
    }

    private fun test(f: StandInFixture) {
        val base = f.server.baseUrl()
        f.run(login(base, base))
        val authorize = f.await("[browser] $base/oauth/authorize?")
        val query = URI(authorize.substringAfter("[browser] ")).query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals("S256", query["code_challenge_method"])
        assertEquals(43, query["code_challenge"]!!.length)
        assertEquals("http://localhost:8203", query["redirect_uri"])
        f.await("""[agent-page] {"command":"success","tip":"OAuth login succeeded."}""")

        val state = CockpitConfiguration.getInstance().state
        val now = System.currentTimeMillis() / 1000
        assertTrue(state.gitlabAccessTokenExpiresAt!! in now + 7100..now + 7201, "expiry = created_at + expires_in")
        assertEquals(StandInServer.USER_NAME, state.userName)
        assertEquals("oauth", JtbLoginSync.requestPayload("cockpit")?.loginType)

        // An expired access token is refreshed with the refresh token before the next server call.
        val old = state.gitlabAccessToken
        state.gitlabAccessTokenExpiresAt = now - 1
        assertTrue(coderiderAuthToken!!.isNotBlank())
        assertNotEquals(old, state.gitlabAccessToken)
        assertTrue(state.gitlabAccessTokenExpiresAt!! > now)

        // A login whose browser never comes back keeps waiting; a second one is refused meanwhile.
        val from = f.lines.size
        f.run(login("http://gitlab.invalid", base))
        f.await("[browser] http://gitlab.invalid/oauth/authorize?", from)
        f.run(login(base, base))
        f.await("""[agent-page] {"command":"error","tip":"OAuth login is already in progress. Please wait."}""", from)
    }
}
