/*
 * Keeps the unread count last seen by NotifPollWorker in private shared preferences, defaulting to
 * 0. canPost checks that posting is allowed. show creates the channel, builds a tap intent that
 * opens MainActivity with the notification's link as an extra, and posts under the given id.
 */
package su.talradex.z.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import su.talradex.z.MainActivity
import su.talradex.z.R

/** System notifications for NotifPollWorker, and the unread count it last saw. */
object ZNotifications {
    private const val PREFS = "z_notifications"
    private const val KEY_LAST_UNREAD = "last_seen_unread"
    /**
     * The same text as PREFS, but channel ids and preference files are separate namespaces.
     */
    private const val CHANNEL = "z_notifications"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun lastSeenUnread(ctx: Context): Int = prefs(ctx).getInt(KEY_LAST_UNREAD, 0)

    fun setLastSeenUnread(ctx: Context, n: Int) {
        // apply() writes in the background, and a read right after it already sees the new value.
        prefs(ctx).edit().putInt(KEY_LAST_UNREAD, n).apply()
    }

    /** POST_NOTIFICATIONS is asked for from Android 13 on; notifications may also be off. */
    fun canPost(ctx: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** Posts under [id]; a tap opens MainActivity, which hands [href] to the shell. */
    @SuppressLint("MissingPermission")
    fun show(ctx: Context, title: String, body: String, href: String?, id: Int) {
        val nm = NotificationManagerCompat.from(ctx)
        // Called on each post. Creating a channel that already exists leaves it in place and only
        // updates its name.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Уведомления")
                .build(),
        )
        // CLEAR_TOP brings back a running MainActivity instead of stacking another one. A null
        // href puts a null extra.
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(MainActivity.EXTRA_HREF, href)
        // The id as request code keeps each notification's link apart.
        val tap = PendingIntent.getActivity(
            ctx, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Posting again with the same id replaces the earlier notification.
        nm.notify(id, notification)
    }
}
