/*
 * Exercises the community screen against routed answers: friends, pending requests, dialogues,
 * adding friends by name or from search, and the direct-message chat with its history, sends and
 * event stream. Some routes change while a test runs. Accepting p1 reroutes GET /api/friends, and
 * the stream route builds its body from what has been posted so far. Request bodies are checked
 * through api.sent, which picks out the recorded requests by method and path.
 */
package su.talradex.z

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @get:Rule(order = 0) val api = TestApi()
    @get:Rule(order = 1) val compose = appRule()

    /**
     * boris is online and playing a title, so his row reads "В сети · Играет в Космос".
     */
    private val boris = """{"id":"f1","username":"boris","online":true,"playingTitle":"Космос"}"""

    @Test
    fun friendsRequestsDialoguesAcceptAndAdd() {
        api.json("GET /api/friends", """{"friends":[$boris],"pending":[{"id":"p1","from":{"username":"vera"}}]}""")
        api.json("GET /api/dm", """{"dms":[{"channelId":"dm-1","other":{"id":"u3","username":"gleb"}}]}""")
        // The handler replaces the friends route before it answers, so the refetch after accepting
        // returns two friends and no pending list.
        api.on("POST /api/friends/p1/accept") {
            api.json("GET /api/friends", """{"friends":[$boris,{"id":"f2","username":"vera"}]}""")
            MockResponse().setBody("{}")
        }
        api.on("POST /api/friends") {
            // Any add whose body mentions "nobody" gets a 404 with the server's error text, and
            // every other add succeeds.
            if ("nobody" in it.body.clone().readUtf8()) MockResponse().setResponseCode(404).setBody("""{"error":"Не найден"}""")
            else MockResponse().setBody("{}")
        }
        // This route is keyed with its query string, so only the search for "eg" gets these
        // results; other queries fall through to the default 404.
        api.json("GET /api/friends/search?q=eg", """{"results":[{"id":"h1","username":"egor","profileSlug":"egor-1","sharedGames":3}]}""")
        compose.click("Сообщество")
        compose.await("В сети · Играет в Космос")
        compose.await("Диалоги · 1")
        compose.await("gleb")

        compose.tap("Принять")
        compose.await("Друзья · 2")
        // No pending request is left, so no accept button remains.
        assertTrue(compose.onAllNodesWithText("Принять").fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("Имя пользователя").performTextInput("nobody")
        compose.tap("Добавить в друзья")
        compose.await("Не найден")
        // The name is typed with spaces around it, while the last assertion expects "dina", so the
        // sent name is trimmed.
        compose.onNodeWithText("Имя пользователя").performTextReplacement(" dina ")
        compose.tap("Добавить в друзья")
        // A successful add clears the earlier error text.
        compose.waitUntil { compose.onAllNodesWithText("Не найден").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Поиск игроков").performTextInput("eg")
        compose.await("Общих игр: 3")
        // An add from a search result sends the result's profileSlug instead of a username.
        compose.tap("Добавить")
        compose.waitUntil { api.sent("POST /api/friends").size == 3 }
        // The bodies are in order: the failed name, the trimmed name and then the slug from
        // search.
        assertEquals(listOf("""{"username":"nobody"}""", """{"username":"dina"}""", """{"profileSlug":"egor-1"}"""), api.sent("POST /api/friends"))
    }

    @Test
    fun chatShowsAHistoryThatFailedToLoad() {
        api.json("GET /api/friends", """{"friends":[$boris]}""")
        api.json("POST /api/dm", """{"channelId":"dm-1"}""")
        // DISCONNECT_AT_START drops the connection before any answer, so loading the history fails
        // at the network level and the chat shows the no-connection message.
        api.on("GET /api/channels/dm-1/messages") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        compose.click("Сообщество")
        compose.tap("Написать")
        compose.await("Нет связи с сервером")
    }

    @Test
    fun chatHistorySendAndStreamWithoutDuplicates() {
        val stream = "/api/channels/dm-1/stream"
        val post = "POST /api/channels/dm-1/messages"
        fun msg(id: String, body: String, user: String) = """{"id":"$id","body":"$body","user":{"id":"$user","username":"x"}}"""
        api.json("GET /api/friends", """{"friends":[$boris]}""")
        api.json("POST /api/dm", """{"channelId":"dm-1"}""")
        api.json("GET /api/channels/dm-1/messages", """{"messages":[${msg("m1", "Привет", "f1")}]}""")
        api.json(post, """{"message":${msg("m2", "Как дела?", "u1")}}""")
        api.on("GET $stream") {
            // Before any post the stream sends only m3. Once a post has been recorded, every later
            // stream request also carries m2, the same message the post answered with. Each answer
            // ends after its body, so the app keeps opening the stream again.
            val sent = if (api.sent(post).isEmpty()) "" else "data:${msg("m2", "Как дела?", "u1")}\n\n"
            MockResponse().setHeader("Content-Type", "text/event-stream").setBody("event:message\ndata:${msg("m3", "С потока", "f1")}\n\n$sent")
        }
        compose.click("Сообщество")
        compose.tap("Написать")
        compose.await("boris")
        compose.await("Привет")
        compose.await("С потока")
        // Exactly one dialogue was created, and its body names boris.
        assertTrue(api.sent("POST /api/dm").single().contains("boris"))

        compose.onNodeWithText("Сообщение").performTextInput("Как дела?")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.await("Сообщение")
        // n counts the stream requests so far. Waiting for two more makes sure at least one stream
        // answer after the post carried m2 again.
        val n = api.requests.count { it.path == stream }
        compose.waitUntil(5_000) { api.requests.count { it.path == stream } >= n + 2 }
        compose.waitForIdle()
        assertEquals("""{"body":"Как дела?"}""", api.sent(post).single())
        // m2 arrived in the post's answer and again on the stream, and m3 came with every
        // reconnect, yet each text shows once.
        for (t in listOf("Как дела?", "С потока")) assertEquals(1, compose.onAllNodesWithText(t).fetchSemanticsNodes().size)
    }
}
