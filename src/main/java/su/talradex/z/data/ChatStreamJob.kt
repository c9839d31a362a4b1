/*
 * Opens a server-sent-events stream for one channel and forwards each decoded event into this
 * producer's channel. It refreshes the session first, publishes the OkHttp call through
 * callHolder[0] so it can be cancelled from outside, then reads lines until the body ends or
 * launchScope is no longer active. The channel is closed when reading finishes or fails.
 */
package su.talradex.z.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.isActive
import okhttp3.Call
import okhttp3.Request

internal suspend fun ProducerScope<SseMessageEvent>.chatStreamJob(
    launchScope: CoroutineScope,
    api: ZApi,
    channelId: String,
    callHolder: Array<Call?>,
) {
    // A refresh failure is ignored here; a missing or blank token below ends the stream instead.
    runCatching { api.refreshIfNeeded() }
    val access = api.session.getAccess().orEmpty()
    if (access.isBlank()) {
        close()
        return
    }
    // The channelId is URL-encoded so that reserved characters can't break the query string.
    val q = URLEncoder.encode(channelId, "UTF-8")
    val url = api.base + "/api/chat/stream?channelId=" + q
    val req =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $access")
            .header("Accept", "text/event-stream")
            .get()
            .build()
    val call = api.sseClient.newCall(req)
    // Stored before execute, so that another party can cancel the blocking read.
    callHolder[0] = call
    try {
        call.execute().use { resp ->
            val body = resp.body
            // A non-2xx response or a missing body ends quietly, and the channel is then closed.
            if (!resp.isSuccessful || body == null) {
                return@use
            }
            BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { reader ->
                // Only SSE "data:" lines carry events; comment (":") and blank lines are skipped.
                while (launchScope.isActive) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith(":")) continue
                    if (line.isBlank()) continue
                    if (!line.startsWith("data:")) continue
                    val jsonStr = line.removePrefix("data:").trim()
                    if (jsonStr.isEmpty()) continue
                    // Malformed JSON decodes to null, so that line is dropped and the stream keeps
                    // going.
                    val ev = runCatching { api.json.decodeFromString(SseMessageEvent.serializer(), jsonStr) }.getOrNull()
                    // trySend doesn't suspend, so an event the channel can't take at once is
                    // dropped.
                    if (ev != null) trySend(ev)
                }
            }
        }
    } catch (_: Exception) {
    } catch (e: Throwable) {
        // Only non-Exception throwables are rethrown; ordinary failures such as a cancelled call's
        // IOException fall through to the normal close.
        close()
        throw e
    }
    close()
}
