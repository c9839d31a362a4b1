package su.talradex.z

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import su.talradex.z.data.SessionStore
import su.talradex.z.data.ZApi
import su.talradex.z.ui.NotifPollWorker

/** Owns the session and the API client, and schedules the notification poll. */
class ZApp : Application(), Configuration.Provider {
    val session by lazy { SessionStore(this) }
    val api by lazy { ZApi(session) }

    // No library manifest is merged, so WorkManager takes its configuration from here.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "z-notif-poll",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<NotifPollWorker>(15, TimeUnit.MINUTES).build(),
        )
    }
}
