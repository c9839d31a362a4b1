package su.talradex.z.ui

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import su.talradex.z.ZApp

/**
 * Polls notifications in the background. If signed in, fetches the notifications and compares
 * the unread count with the last one seen. Only when the count has grown (and posting is allowed)
 * does it post one notification for the newest unread item. A failed fetch asks WorkManager to
 * retry; any other failure ends in success with no notification.
 */
class NotifPollWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

  override suspend fun doWork(): Result {
    // Returns success when the application is not ZApp, so WorkManager does not reschedule a run
    // that can never poll.
    val app = applicationContext as? ZApp ?: return Result.success()
    val logged = runCatching { app.session.isLoggedIn() }.getOrDefault(false)
    if (!logged) return Result.success()   // signed out → no polling at all

    val res = runCatching { app.api.notifications() }.getOrNull()
      ?: return Result.retry()             // fetch failed → let WorkManager retry

    // Any exception here is swallowed and the run still reports success.
    runCatching {
      val prev = ZNotifications.lastSeenUnread(applicationContext)
      if (res.unread > prev && ZNotifications.canPost(applicationContext)) {
        val newest = res.items.firstOrNull { !it.read }
        runCatching {
          // The id is 2000 plus the low 12 bits of the item id's hash, so it stays in 2000..6095.
          // The same item always maps to the same id, so posting it again replaces the old
          // notification.
          ZNotifications.show(
            applicationContext,
            title = newest?.title ?: "Z",
            body  = newest?.body ?: ("Новые уведомления: " + res.unread),
            href  = newest?.href,
            id    = 2000 + ((newest?.id?.hashCode() ?: 0) and 0x0FFF)
          )
        }
      }
      // Recorded even when nothing was posted, so a falling count lowers the baseline and only
      // later growth triggers a notification.
      ZNotifications.setLastSeenUnread(applicationContext, res.unread)
    }
    return Result.success()
  }
}
