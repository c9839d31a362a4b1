/*
 * Checks notifications in two places: the in-app screen, reached from the shell's badge, and the
 * background poll worker, which posts a system notification. notes builds a list whose first item
 * is unread and links to /dm/c1, and whose second is already read. chatOpened detects that the
 * link was followed by looking for a request for channel c1's messages. The worker test builds the
 * worker by hand, runs doWork directly and then launches MainActivity with the posted
 * notification's intent.
 */
package su.talradex.z

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import su.talradex.z.ui.NotifPollWorker

/**
 * The first item has no read field and counts as new, while n0 is marked read; unread and the
 * first id are set per call.
 */
private fun notes(unread: Int, id: String) =
    """{"items":[{"id":"$id","title":"Алина пишет","body":"Привет!","href":"/dm/c1","createdAt":"2025-03-04T10:15:00Z"},""" +
        """{"id":"n0","title":"Скидка","read":true}],"unread":$unread}"""

private fun TestApi.chatOpened() = requests.any { it.path == "/api/channels/c1/messages" }

@RunWith(RobolectricTestRunner::class)
class NotificationsScreenTest {
    // The shell asks for the unread count as it starts: answered before that.
    @get:Rule(order = 0) val api = TestApi().apply { json("GET /api/notifications", notes(1, "n1")) }
    @get:Rule(order = 1) val compose = appRule()

    @Test
    fun listsMarksAllReadAndOpensAnItemsLink() {
        // Marking all and marking one both go to this route, and only the bodies tell them apart.
        api.json("POST /api/notifications", "{}")
        compose.await("1") // the shell's badge
        compose.onNodeWithContentDescription("Уведомления").performClick()
        compose.await("Привет!")
        // The item's createdAt is shown as date and minutes, without seconds.
        compose.await("2025-03-04 10:15")
        // Only the first item carries the "new" label.
        assertEquals(1, compose.onAllNodesWithText("новое").fetchSemanticsNodes().size)

        compose.click("Прочитать все")
        compose.waitUntil { compose.onAllNodesWithText("новое").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("""{"markAllRead":true}"""), api.sent("POST /api/notifications"))

        compose.click("Алина пишет")
        // Tapping an item both opens its link and marks that item read, so the test waits for the
        // chat request and a second mark.
        compose.waitUntil(10_000) { api.chatOpened() && api.sent("POST /api/notifications").size == 2 }
        assertEquals("""{"id":"n1"}""", api.sent("POST /api/notifications").last())
    }
}

@RunWith(RobolectricTestRunner::class)
class NotifPollWorkerTest {
    @get:Rule(order = 0) val api = TestApi()
    /**
     * An empty rule launches no activity; the test starts one itself from the notification's
     * intent.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule().effectsOnMainThread()

    private fun poll(app: ZApp, unread: Int, id: String) {
        api.json("GET /api/notifications", notes(unread, id))
        val wm = WorkManagerImpl.getInstance(app)
        // WorkerParameters are taken from the WorkManager instance; the two updater lambdas throw
        // if called, so the run must not report progress or ask for foreground.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, Dispatchers.IO, wm.workTaskExecutor, wm.configuration.workerFactory,
            { _, _, _ -> TODO() }, { _, _, _ -> TODO() },
        )
        runBlocking { NotifPollWorker(app, params).doWork() }
    }

    @Test
    fun postsOnlyWhenUnreadGrowsAndItsTapOpensTheLink() {
        val app = RuntimeEnvironment.getApplication() as ZApp
        // Granting the permission lets the worker post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The first poll sees one unread where there were none, so it posts.
        poll(app, 1, "n1")
        poll(app, 1, "n2") // same count, another newest item: nothing posted
        // single() fails unless exactly one notification was posted across both polls.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Алина пишет", posted.extras.getString(Notification.EXTRA_TITLE))

        // Closed at the end, so the activity doesn't outlive this test.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent).use {
            // waitForIdle inside the condition lets compose settle before each check.
            compose.waitUntil(10_000) { compose.waitForIdle(); api.chatOpened() }
        }
    }
}
