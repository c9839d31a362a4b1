/*
 * Tests ZApi directly, without UI, against the test server: login outcomes, refresh on 401,
 * concurrent refreshes, session restore, downloads, the chat event stream and marking
 * notifications. The app starts signed out, and tokens are put in app.session where a test needs
 * them. Each call runs on an IO coroutine through call, which keeps turning Robolectric's main
 * looper so work posted to Main can finish. Routes are replaced step by step, each json overriding
 * the previous answer for that route.
 */
package su.talradex.z

import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import su.talradex.z.data.SseMessageEvent
import su.talradex.z.data.ZApi

@RunWith(RobolectricTestRunner::class)
class ZApiRulesTest {
    @get:Rule val api = TestApi(signedIn = false)
    private val app = RuntimeEnvironment.getApplication() as ZApp
    private val session get() = app.session

    /** Runs a call off the main thread while the main looper turns (downloads report on Main). */
    private fun <T> call(block: suspend ZApi.() -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { app.api.block() }
        // The loop idles the main looper in 10 ms steps; without it, a call that posts to Main
        // would never finish.
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The job is already complete, so runBlocking only hands over its result or rethrows its
        // failure.
        return runBlocking { job.await() }
    }

    @Test
    fun loginStoresTokensOnlyOnASuccessWithBothAndPassesPromptsAndErrorsOn() {
        api.json("POST /api/auth/token", """{"accessToken":"a"}""")
        // An answer with only an access token gives no error, yet the check after the 500 finds
        // nothing stored: tokens are saved only when both are present.
        assertNull(call { login("u", "p") }.error)
        api.json("POST /api/auth/token", """{"accessToken":"a","refreshToken":"r"}""", 500)
        // A 500 carrying both tokens is an error with the status in its text, not a success.
        assertEquals("Ошибка входа (500)", call { login("u", "p") }.error)
        assertNull(session.getAccess())
        api.json("POST /api/auth/token", """{"needTotp":true}""", 401)
        // A 401 with needTotp is passed on as a prompt, not as an error.
        assertEquals(true, call { login("u", "p") }.needTotp)
        api.json("POST /api/auth/token", """{"error":"Неверный код"}""", 401)
        assertEquals("Неверный код", call { login("u", "p", "1") }.error)
        api.json("POST /api/auth/token", """{"accessToken":"a","refreshToken":"r"}""")
        // A blank code is left out: the last body holds only login and password.
        call { login("u", "p", " ") }
        assertEquals("a" to "r", session.getAccess() to session.getRefresh())
        assertEquals("""{"login":"u","password":"p"}""", api.sent("POST /api/auth/token").last())
    }

    @Test
    fun a401IsRetriedOnceAfterARefreshAndARefusedRefreshDropsTheSession() {
        session.saveTokens("old", "r1")
        api.on("GET /api/wallet") {
            // Only the refreshed token is accepted, so the first attempt with "old" gets 401.
            if (it.getHeader("Authorization") == "Bearer new") MockResponse().setBody("""{"balance":7}""")
            else MockResponse().setResponseCode(401)
        }
        api.json("POST /api/auth/refresh", """{"accessToken":"new","refreshToken":"r2"}""")
        assertEquals(7, call { wallet() }.balance)
        assertEquals(listOf("""{"refreshToken":"r1"}"""), api.sent("POST /api/auth/refresh"))
        // Two wallet requests: the refused one and the single retry after refreshing with r1.
        assertEquals(2, api.sent("GET /api/wallet").size)

        session.saveTokens("old", "r2")
        api.json("POST /api/auth/refresh", "", 401)
        // The refresh is refused, and the call returns a zero balance instead of throwing.
        assertEquals(0, call { wallet() }.balance)
        assertFalse(session.hasStoredSession())
    }

    @Test
    fun callsThatExpireTogetherRefreshOneAfterTheOther() {
        session.saveTokens("old", "r1")
        // The latch holds both first requests until both have arrived, so both fail with "old"
        // together.
        val both = CountDownLatch(2)
        api.on("GET /api/wallet") {
            if (it.getHeader("Authorization") != "Bearer old") return@on MockResponse().setBody("""{"balance":7}""")
            both.countDown()
            both.await(5, TimeUnit.SECONDS)
            MockResponse().setResponseCode(401)
        }
        // Each refresh token is taken once, and the answer comes late.
        var refresh = 1
        // Only the current refresh token is accepted, starting at r1, and each success moves it
        // on. Two refreshes sending r1 at once would leave one with a 401. Both balances of 7
        // therefore show the second caller waited and went on with what the first stored.
        api.on("POST /api/auth/refresh") {
            if ("r$refresh\"" !in it.body.readUtf8()) MockResponse().setResponseCode(401)
            else MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS).setBody("""{"accessToken":"new","refreshToken":"r${++refresh}"}""")
        }
        assertEquals(listOf(7, 7), call { coroutineScope { List(2) { async { wallet().balance } }.awaitAll() } })
    }

    @Test
    fun restoreSessionBranches() {
        // Without stored tokens, restore fails without sending any request.
        assertFalse(call { restoreSession() })
        assertTrue(api.requests.isEmpty())
        session.saveTokens("a", "r")
        assertTrue(call { restoreSession() })
        // A refresh that fails without a refusal keeps the tokens, and so the session.
        api.json("GET /api/auth/me", "", 401)
        api.json("POST /api/auth/refresh", "", 500)
        assertTrue(call { restoreSession() })
        // A dropped connection also keeps the session.
        api.on("GET /api/auth/me") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        assertTrue(call { restoreSession() })
        api.json("GET /api/auth/me", "", 401)
        // A refused refresh ends the session and clears the stored tokens.
        api.json("POST /api/auth/refresh", "", 401)
        assertFalse(call { restoreSession() })
        assertFalse(session.hasStoredSession())
    }

    @Test
    fun downloadSendsTheBearerOnlyToTheBaseHostAndEndsAtFullProgress() {
        session.saveTokens("a", "r")
        api.json("GET /f.apk", "x".repeat(3000))
        val dest = File(app.cacheDir, "f.apk")
        val progress = mutableListOf<Float>()
        // The progress callback gets fractions, ending at exactly 1 after the 3000 bytes.
        call { downloadToFile("/f.apk", dest, { progress += it }) }.getOrThrow()
        assertEquals(3000L, dest.length())
        assertEquals(1f, progress.last())
        assertEquals("Bearer a", api.requests.last().getHeader("Authorization"))
        // The same server and port, addressed by the host name localhost, gets no Authorization
        // header.
        val otherHost = api.server.url("/f.apk").newBuilder().host("localhost").build().toString()
        call { downloadToFile(otherHost, dest) }.getOrThrow()
        assertNull(api.requests.last().getHeader("Authorization"))
    }

    @Test
    fun chatStreamFramesEventsAndAsksForSignInWhenRefused() {
        session.saveTokens("a", "r")
        // The comment line ": hi" is skipped, and the two data lines are joined into one JSON
        // message; the id line comes with them.
        api.json("GET /api/channels/c1/stream", ": hi\nevent: message\ndata: {\"id\":\"m1\",\ndata: \"body\":\"привет\"}\nid: 5\n\n")
        val first = call { chatStream("c1").first() }
        assertEquals("message" to "привет", first.type to first.message?.body)
        api.json("GET /api/channels/c1/stream", "", 401)
        api.json("POST /api/auth/refresh", "", 401)
        // A 401 whose refresh is refused yields one needAuth event, and the flow then ends.
        assertEquals(listOf(SseMessageEvent(needAuth = true)), call { chatStream("c1").toList() })
        session.saveTokens("a", "r")
        api.json("GET /api/channels/c1/stream", "", 403)
        // Even with a working refresh, a 403 yields one needAuth event; take(2) would keep a
        // second, yet the list holds one.
        api.json("POST /api/auth/refresh", """{"accessToken":"b"}""")
        assertEquals(listOf(SseMessageEvent(needAuth = true)), call { chatStream("c1").take(2).toList() })
    }

    @Test
    fun markNotificationsPrefersMarkAllReadAndSendsNothingWithoutATarget() {
        session.saveTokens("a", "r")
        api.json("POST /api/notifications", """{"ok":true}""")
        // Given both, only markAllRead is sent and the id is dropped; with no target nothing is
        // sent and the result is false.
        assertTrue(call { markNotifications(markAllRead = true, id = "n1") })
        assertFalse(call { markNotifications() })
        assertEquals(listOf("""{"markAllRead":true}"""), api.sent("POST /api/notifications"))
    }
}
