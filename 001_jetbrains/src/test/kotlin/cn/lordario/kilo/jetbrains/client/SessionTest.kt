/*
 * Tests a logged-in session against the fixture's server, with @Order running the token test
 * before the logout test, so logout starts from the tokens the first test left. The first test
 * drives getCoderiderAuthToken through an expired auth token and then an expired OAuth access
 * token. The refresh token for the second case comes from refreshToken, which runs the server's
 * OAuth code flow over plain HTTP. The second test logs out from the agent page and checks the
 * configuration, the status and the tool window. Both tests write to and read from the one
 * CockpitConfiguration state.
 */
package cn.lordario.kilo.jetbrains.client

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.factories.getCodeRiderStatus
import cn.lordario.kilo.jetbrains.services.CodeRiderStatus
import cn.lordario.kilo.jetbrains.toolWindow.cockpitToolWindowFactory
import com.google.gson.JsonParser
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import standin.servers.StandInServer
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * The session of a logged-in user: token upkeep, then logout.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SessionTest {
    /**
     * One fixture serves the whole class because of the PER_CLASS lifecycle, and close() releases
     * it after the last test.
     */
    private val f = StandInFixture()
    /**
     * The tests set fields on this state object and read back what token upkeep and logout leave
     * in it.
     */
    private val state = CockpitConfiguration.getInstance().state

    @AfterAll
    fun close() = f.close()

    /** A refresh token of the stand-in GitLab, from its OAuth code flow. */
    private fun refreshToken(): String {
        val http = HttpClient.newHttpClient()
        // The redirect is not followed, since a new HttpClient does not follow redirects by
        // default; only its Location header is used, so the body is discarded.
        val authorize = http.send(
            HttpRequest.newBuilder(URI("${f.server.baseUrl()}/oauth/authorize?client_id=app&redirect_uri=http://localhost:8203&response_type=code")).build(),
            HttpResponse.BodyHandlers.discarding()
        )
        // Everything after "code=" is taken as the code, so the redirect must end with that
        // parameter; for example, a Location ending in "?code=abc" gives "abc".
        val code = authorize.headers().firstValue("Location").get().substringAfter("code=")
        // The redirect_uri must match the one in the authorize request; it is URL-encoded here
        // because the body is a form, while the authorize query passes it raw.
        val form = "grant_type=authorization_code&client_id=app&code=$code&redirect_uri=" + URLEncoder.encode("http://localhost:8203", Charsets.UTF_8)
        val token = http.send(
            HttpRequest.newBuilder(URI("${f.server.baseUrl()}/oauth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        // Fails with an exception if the token response has no refresh_token field.
        return JsonParser.parseString(token.body()).asJsonObject["refresh_token"].asString
    }

    @Test
    @Order(1)
    fun `an expired auth token is fetched again, an expired OAuth token refreshed once`() {
        val first = getCoderiderAuthToken()!!
        // A past expiry makes the cached auth token count as expired, so the next call fetches a
        // new one and the call after that returns the cached one.
        state.coderiderAuthTokenExpiredAt = "2000-01-01T00:00:00"
        val second = getCoderiderAuthToken()!!
        assertNotEquals(first, second)
        assertEquals(second, getCoderiderAuthToken())

        // An expired OAuth access token with an expiry of 1, plus a real refresh token and client
        // id, makes the next call refresh the access token before it fetches an auth token.
        state.gitlabAccessToken = "gloas.expired"
        state.gitlabAccessTokenExpiresAt = 1
        state.gitlabRefreshToken = refreshToken()
        state.gitlabOAuthClientId = "app"
        val third = getCoderiderAuthToken()
        val refreshed = state.gitlabAccessToken!!
        assertTrue(refreshed.startsWith("gloas.") && refreshed != "gloas.expired")
        assertNotEquals(second, third)
        // Repeating the call returns the same auth token and leaves the access token unchanged, so
        // the refresh happened only once.
        assertEquals(third, getCoderiderAuthToken())
        assertEquals(refreshed, state.gitlabAccessToken)
    }

    @Test
    @Order(2)
    fun `logout from the agent page clears the user and tokens, keeps a saved PAT, tells the hosted extension and shows the login page`() {
        // With no OAuth token and savePAT on, the saved PAT is the credential that logout must
        // keep.
        state.gitlabAccessToken = null
        state.savePAT = true
        // Taking the line count first makes await match only output printed after the logout
        // message.
        val from = f.lines.size
        f.run("""page chat {"type":"accountLogoutClicked"}""")
        f.await("[extension] coderider-kilo.settings.logout", from)
        // An empty invokeAndWait returns only after the EDT has handled the events queued before
        // it, so UI work started by logout has run before the asserts.
        SwingUtilities.invokeAndWait {}
        assertTrue(CockpitConfiguration.getInstance().needLogin())
        assertNull(state.coderiderAuthToken)
        assertEquals(StandInServer.DEFAULT_PAT, state.gitlabPAT)
        assertEquals(CodeRiderStatus.NEEDS_LOGIN, getCodeRiderStatus())
        ApplicationImpl.flushEdt()
        val toolWindow = ToolWindowManager.getInstance(f.ide.project).getToolWindow("CodeRider-Kilo")!!
        // Logout must leave this project's login window as the selected content of the tool
        // window.
        assertSame(cockpitToolWindowFactory!!.loginWindows[f.ide.project]!!.contentPane, toolWindow.contentManager.selectedContent?.component)
    }
}
