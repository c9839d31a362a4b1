package su.talradex.z

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import su.talradex.z.data.SessionStore

/**
 * The service for a test: mockwebserver on the app's own address (z.api.base), answering routes
 * such as "GET /api/library" (a route with its query string wins over the bare path). With
 * [signedIn] the app starts with stored tokens.
 */
class TestApi(private val signedIn: Boolean = true) : ExternalResource() {
    val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        json("GET /api/auth/me", """{"user":{"id":"u1","username":"alina"}}""")
        json("GET /api/theme", """{"theme":{},"client":{"language":"ru"}}""")
        json("GET /api/notifications", """{"items":[],"unread":0}""")
        json("GET /api/library", """{"games":[]}""")
        json("GET /api/store", """{"games":[]}""")
        json("GET /api/wallet", """{"balance":0}""")
    }

    fun json(route: String, body: String, code: Int = 200) = on(route) { MockResponse().setResponseCode(code).setBody(body) }

    fun on(route: String, answer: (RecordedRequest) -> MockResponse) {
        routes[route] = answer
    }

    /** Bodies sent to [route], oldest first. */
    fun sent(route: String): List<String> =
        requests.filter { "${it.method} ${it.path}" == route || "${it.method} ${it.path?.substringBefore('?')}" == route }
            .map { it.body.clone().readUtf8() }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path.orEmpty()
                val answer = routes["${request.method} $path"] ?: routes["${request.method} ${path.substringBefore('?')}"]
                return answer?.invoke(request) ?: MockResponse().setResponseCode(404).setBody("""{"error":"нет"}""")
            }
        }
        val url = BuildConfig.API_BASE.toHttpUrl()
        server.start(InetAddress.getByName(url.host), url.port)
        if (signedIn) SessionStore(RuntimeEnvironment.getApplication()).saveTokens("access-1", "refresh-1")
        // FileProvider keeps the first test's folders in a static cache; each test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    override fun after() = server.shutdown()
}

fun ComposeTestRule.await(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps the first node with [text], scrolled into view. */
fun ComposeTestRule.tap(text: String) {
    await(text)
    onAllNodesWithText(text)[0].performScrollTo().performClick()
}

fun ComposeTestRule.click(text: String) {
    await(text)
    onNodeWithText(text).performClick()
}

/** MainActivity under compose-test, its effects resuming on the main thread. */
fun appRule() = createAndroidComposeRule<MainActivity>().effectsOnMainThread()

/**
 * The compose test resumes effects on whatever thread ends their wait (an IO thread after a
 * request), where the app resumes them on the main thread: a resumption off the main thread is
 * posted to it, as the app's dispatcher does.
 */
fun <R : ComposeTestRule> R.effectsOnMainThread(): R = apply {
    fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
    val env = field(javaClass, "environment").get(this)!!
    val applying = field(env.javaClass.superclass, "recomposerContinuationInterceptor").get(env)!!
    val delegate = field(applying.javaClass, "delegate")
    val inner = delegate.get(applying) as ContinuationInterceptor
    val main = Handler(Looper.getMainLooper())
    delegate.set(applying, object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
            inner.interceptContinuation(object : Continuation<T> {
                override val context get() = continuation.context
                override fun resumeWith(result: Result<T>) {
                    if (Looper.myLooper() == main.looper) continuation.resumeWith(result) else main.post { continuation.resumeWith(result) }
                }
            })
    })
}
