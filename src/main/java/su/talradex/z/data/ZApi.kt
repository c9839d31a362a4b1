/*
 * Wraps the backend HTTP API in suspend calls that build OkHttp requests against a base address,
 * run them on the IO dispatcher through exec, and turn status code and JSON body into a DTO, a
 * nullable value or an error string. Authenticated calls get the stored access token from
 * withAuth; get, post and the local attempt helpers retry once after a 401, but only when
 * refreshTokens, serialized by a mutex, has stored a new token pair in the shared SessionStore.
 * login, refreshTokens and restoreSession write or clear that session. downloadToFile streams to
 * disk with progress callbacks on the main dispatcher, and chatStream turns a server-sent-events
 * connection into a reconnecting Flow.
 */
package su.talradex.z.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import su.talradex.z.BuildConfig

class ZApi(internal val session: SessionStore) {
  /**
   * ignoreUnknownKeys lets the DTOs declare only the fields they read, isLenient accepts
   * non-strict JSON, and encodeDefaults = false leaves properties still at their declared defaults
   * out of request bodies.
   */
  internal val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = false }
  private val media = "application/json; charset=utf-8".toMediaType()
  // One refresh at a time, so a call that waited reads the refresh token its predecessor stored.
  private val refreshLock = Mutex()
  /**
   * Paths are appended as "$base$path" with a leading slash, so a base ending in '/' would
   * otherwise give a double slash before "/api/...".
   */
  internal val base = BuildConfig.API_BASE.trimEnd('/')

  /**
   * Shared client for ordinary calls and for same-host downloads; the 180 s read timeout applies
   * between reads, and BASIC logging records request lines and response codes.
   */
  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(180, TimeUnit.SECONDS)
    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
    .build()

  /** SSE: без readTimeout. */
  internal val sseClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()

  /**
   * Runs the blocking execute off the caller's thread and closes the response through use; a
   * missing body becomes "". Network failures are not caught here and reach the caller as
   * exceptions.
   */
  private suspend fun exec(req: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
    client.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
  }

  /**
   * Decodes a reply, a blank body as an empty object. A body that isn't JSON throws on a 2xx; on
   * any other code it gives [empty], so the caller still builds its error result.
   */
  private inline fun <reified T> decodeReply(code: Int, raw: String, empty: () -> T): T =
    runCatching { json.decodeFromString<T>(raw.ifBlank { "{}" }) }.getOrElse { if (code in 200..299) throw it else empty() }

  /**
   * Mutates and returns the same builder; with no stored or a blank access token the request goes
   * out without an Authorization header.
   */
  private suspend fun withAuth(b: Request.Builder): Request.Builder {
    session.getAccess()?.takeIf { it.isNotBlank() }?.let { b.header("Authorization", "Bearer $it") }
    return b
  }

  /**
   * Uses exec directly, with no bearer header and no refresh retry, since it is what creates the
   * tokens; a blank TOTP code is sent as null.
   */
  suspend fun login(username: String, password: String, totpCode: String? = null): TokenResponse {
    val body = json.encodeToString(
      LoginBody(login = username, password = password, totpCode = totpCode?.takeIf { it.isNotBlank() }),
    )
    val req = Request.Builder()
      .url("$base/api/auth/token")
      .post(body.toRequestBody(media))
      .build()
    val (code, raw) = exec(req)
    // A blank body decodes as an empty object instead of throwing. A non-JSON body throws only on 2xx.
    val r = decodeReply(code, raw) { TokenResponse() }
    // Tokens are stored only on a 2xx that carries both of them, so a reply asking for a TOTP code
    // leaves the session untouched.
    if (code in 200..299 && !r.accessToken.isNullOrBlank() && !r.refreshToken.isNullOrBlank()) {
      session.saveTokens(r.accessToken, r.refreshToken)
    }
    // A server error or a TOTP request is returned as it came, even on a non-2xx; otherwise a
    // non-2xx such as 500 gets a generic error naming that code.
    return when {
      r.error != null || r.needTotp == true -> r
      code !in 200..299 -> r.copy(error = "Ошибка входа ($code)")
      else -> r
    }
  }

  /**
   * Возвращает true только при успешном обновлении пары, null — если refresh-токена нет.
   * Не сбрасывает сессию при сетевой ошибке.
   */
  private suspend fun refreshTokens(): Boolean? = refreshLock.withLock {
    val refresh = session.getRefresh() ?: return null
    try {
      val body = json.encodeToString(RefreshBody(refreshToken = refresh))
      val req = Request.Builder()
        .url("$base/api/auth/refresh")
        .post(body.toRequestBody(media))
        .build()
      val (code, raw) = exec(req)
      // A 401 or 403 here means the refresh token itself was rejected, so the stored session is
      // dropped rather than kept for another try.
      if (code == 401 || code == 403) {
        session.clear()
        return false
      }
      // Other failures, such as a 500, leave the stored tokens as they are.
      if (code !in 200..299) return false
      // Strict decode: a non-JSON body throws and the catch below turns it into false.
      val r = json.decodeFromString<TokenResponse>(raw)
      val access = r.accessToken ?: return false
      // When the server does not send a new refresh token, the old one is kept alongside the new
      // access token.
      val newRefresh = r.refreshToken ?: refresh
      session.saveTokens(access, newRefresh)
      true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Attempts a refresh whenever a refresh token is stored, and folds the no-token case (null) into
   * false.
   */
  suspend fun refreshIfNeeded(): Boolean = refreshTokens() == true

  /**
   * First tries the current access token through me(), whose get already refreshes once on a 401;
   * only if that yields no user is refreshTokens called directly. Failures other than a rejected
   * refresh keep the stored session, so the user stays signed in while offline.
   */
  suspend fun restoreSession(): Boolean {
    if (!session.hasStoredSession()) return false
    return try {
      if (me() != null) return true
      when (refreshTokens()) {
        // After a successful refresh a second me() failure still counts as signed in as long as a
        // session is stored.
        true -> me() != null || session.hasStoredSession()
        false -> session.hasStoredSession()
        // refresh-токена нет: сессия жива только при непустом access
        null -> if (session.getAccess().isNullOrBlank()) {
          session.clear()
          false
        } else {
          true
        }
      }
    } catch (_: Exception) {
      // Network or decoding errors from me() fall back to whether a session is stored.
      session.hasStoredSession()
    }
  }

  /**
   * Retries at most once: the recursive call passes retry = false, so a second 401 is returned to
   * the caller. Example: 401 → refresh stores new tokens → withAuth puts the new token on the
   * repeated request.
   */
  private suspend fun get(path: String, retry: Boolean = true): Pair<Int, String> {
    val req = withAuth(Request.Builder().url("$base$path").get()).build()
    val (code, raw) = exec(req)
    if (code != 401 || !retry) return code to raw
    if (refreshIfNeeded()) return get(path, retry = false)
    return code to raw
  }

  /**
   * Same single-retry rule as get; the same body string is turned into a fresh request body for
   * the retry.
   */
  private suspend fun post(path: String, jsonBody: String = "{}", retry: Boolean = true): Pair<Int, String> {
    val req = withAuth(Request.Builder().url("$base$path").post(jsonBody.toRequestBody(media))).build()
    val (code, raw) = exec(req)
    if (code != 401 || !retry) return code to raw
    if (refreshIfNeeded()) return post(path, jsonBody, retry = false)
    return code to raw
  }

  /**
   * Any non-2xx gives null; a 2xx body that is not valid JSON throws.
   */
  suspend fun me(): PublicUser? {
    val (code, raw) = get("/api/auth/me")
    if (code !in 200..299) return null
    return json.decodeFromString<MeResponse>(raw).user
  }

  /**
   * On failure an empty default response is returned, so callers see the same value for an error
   * and for an empty wallet.
   */
  suspend fun wallet(): WalletResponse {
    val (code, raw) = get("/api/wallet")
    if (code !in 200..299) return WalletResponse()
    return json.decodeFromString<WalletResponse>(raw)
  }

  suspend fun store(q: String = ""): List<GameDto> {
    // URLEncoder uses form encoding, so a query "half life" is sent as "half+life".
    val path = if (q.isBlank()) "/api/store" else "/api/store?q=${java.net.URLEncoder.encode(q, "UTF-8")}"
    val (code, raw) = get(path)
    if (code !in 200..299) return emptyList()
    return json.decodeFromString<StoreResponse>(raw).games
  }

  suspend fun library(): List<GameDto> {
    val (code, raw) = get("/api/library")
    if (code !in 200..299) return emptyList()
    return json.decodeFromString<LibraryResponse>(raw).games
  }

  suspend fun gameBySlug(slug: String): GameDto? {
    val (code, raw) = get("/api/games/slug/$slug")
    if (code !in 200..299) return null
    return json.decodeFromString<GameDetailResponse>(raw).game
  }

  /**
   * Returns null on success, otherwise the server's error text or a fallback message with the
   * status code.
   */
  suspend fun buy(gameId: String): String? {
    val (code, raw) = post("/api/store/buy/$gameId")
    if (code in 200..299) return null
    return runCatching { json.decodeFromString<ErrorBody>(raw).error }.getOrNull() ?: "Ошибка покупки ($code)"
  }

  suspend fun ticket(versionId: String): TicketResponse {
    val (code, raw) = post("/api/versions/$versionId/ticket")
    // The body is parsed even on error so a server-provided error message is kept.
    // An error page that is not JSON still gives an error result.
    return decodeReply(code, raw) { TicketResponse() }.let {
      // A non-2xx always ends with an error set: the server's text, or a fallback naming the code,
      // e.g. 403 with body "{}".
      if (code !in 200..299) it.copy(error = it.error ?: "Тикет HTTP $code") else it
    }
  }

  /** POST /api/auth/launcher/session с заголовком X-Z-Launcher = slug. */
  suspend fun launcherSession(slug: String): LauncherSessionResponse {
    val body = json.encodeToString(SlugBody(slug = slug))
    // A local helper instead of post, because the request also carries the X-Z-Launcher header; it
    // is rebuilt per attempt so a refreshed token is picked up.
    suspend fun attempt(): Pair<Int, String> {
      val req = withAuth(
        Request.Builder()
          .url("$base/api/auth/launcher/session")
          .post(body.toRequestBody(media))
          .header("X-Z-Launcher", slug),
      ).build()
      return exec(req)
    }
    // Retries once after a 401 only if a refresh succeeded; the second attempt's code and body
    // replace the first.
    var (code, raw) = attempt()
    if (code == 401 && refreshIfNeeded()) {
      val second = attempt()
      code = second.first
      raw = second.second
    }
    val r = decodeReply(code, raw) { LauncherSessionResponse() }
    // A 2xx without a non-blank access token is also reported as an error.
    if (code in 200..299 && !r.accessToken.isNullOrBlank()) return r
    return r.copy(error = r.error ?: "SSO HTTP $code")
  }

  /** Скачивание файла; авторизация только при [relativeOrAbsoluteUrl] на тот же хост, что и base. */
  suspend fun downloadToFile(
    relativeOrAbsoluteUrl: String,
    dest: File,
    onProgress: (Float) -> Unit = {},
    knownTotalBytes: Long = 0L,
    onBytes: (received: Long, total: Long) -> Unit = { _, _ -> },
  ): Result<File> = withContext(Dispatchers.IO) {
    runCatching {
      // относительный путь дополняется базовым адресом
      val fullUrl = if (relativeOrAbsoluteUrl.startsWith("http://") || relativeOrAbsoluteUrl.startsWith("https://")) {
        relativeOrAbsoluteUrl
      } else {
        "$base$relativeOrAbsoluteUrl"
      }
      // toHttpUrl throws on a malformed address; runCatching turns that into a failed Result.
      val url = fullUrl.toHttpUrl()
      // Built on every call with no read timeout, for hosts other than the API host; those
      // requests never carry the bearer token.
      val otherHostClient = OkHttpClient.Builder()
        .connectTimeout(120, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

      // Identity encoding keeps the body uncompressed, so contentLength and the byte counts match
      // what is written to disk.
      suspend fun requestFor(withBearer: Boolean): Request {
        val b = Request.Builder()
          .url(url)
          .header("Accept", "*/*")
          .header("Connection", "keep-alive")
          .header("Accept-Encoding", "identity")
        if (withBearer) {
          withAuth(b)
        }
        return b.build()
      }

      // execute blocks, which is acceptable because the whole download runs inside
      // withContext(Dispatchers.IO).
      suspend fun downloadWithClient(c: OkHttpClient, req: Request) {
        val call = c.newCall(req)
        val resp = call.execute()
        resp.use { r ->
          val body = r.body ?: throw IllegalStateException("Пустое тело ответа (HTTP ${r.code}).")
          if (!r.isSuccessful) {
            // Peeks the first line of the error body without consuming it, to use in the message;
            // an empty line falls back to the HTTP status message.
            val head = runCatching { body.source().peek().readUtf8Line().orEmpty() }.getOrDefault("")
            throw IllegalStateException("HTTP ${r.code}: ${head.ifBlank { r.message }}")
          }
          // Prefers the server's length; otherwise uses knownTotalBytes, with negatives raised to
          // -1. A total of 0 or -1 takes the unknown-size branch below.
          val total = body.contentLength().takeIf { it > 0L } ?: knownTotalBytes.coerceAtLeast(-1L)
          // The file is opened only after a successful status, so HTTP errors leave dest
          // untouched; a failure mid-stream leaves the bytes written so far.
          dest.outputStream().use { out ->
            val src = body.source()
            val buf = okio.Buffer()
            var read = 0L
            var lastEmit = -1L
            while (true) {
              // Reads up to 8 MiB into the buffer; readByteArray drains it, so the buffer starts
              // empty on every pass.
              val n = src.read(buf, 8L * 1024 * 1024)
              if (n == -1L) break
              out.write(buf.readByteArray())
              read += n
              if (total > 0L) {
                val pct = (read.toDouble() / total).toFloat().coerceIn(0f, 1f)
                // Callbacks fire only when the whole percent changes. Example: total 200 MB, read
                // 50 MB → bucket 25; a read reaching 51 MB → bucket 25, no call; 52 MB → 26, one
                // call.
                val bucket = (pct * 100).toLong()
                if (bucket != lastEmit) {
                  lastEmit = bucket
                  // Each switch to Main suspends the read loop until the callbacks return.
                  withContext(Dispatchers.Main) {
                    onProgress(pct)
                    onBytes(read, total)
                  }
                }
              } else {
                // With an unknown size, onBytes fires once per new whole MiB with total -1, and
                // onProgress is not called until the end.
                val mb = read / (1024 * 1024)
                if (mb != lastEmit) {
                  lastEmit = mb
                  withContext(Dispatchers.Main) { onBytes(read, -1L) }
                }
              }
            }
            // The final report always gives 1f and, when the size was unknown, uses the bytes read
            // as the total.
            withContext(Dispatchers.Main) {
              onProgress(1f)
              onBytes(read, if (total > 0) total else read)
            }
          }
        }
      }

      // Only the host is compared, case-insensitively; scheme and port are not, and only a
      // same-host request gets the bearer token.
      if (url.host.equals(base.toHttpUrl().host, ignoreCase = true)) {
        downloadWithClient(client, requestFor(withBearer = true))
      } else {
        downloadWithClient(otherHostClient, requestFor(withBearer = false))
      }
      dest
    }
  }

  /**
   * Clears local tokens only; no request is sent to the server.
   */
  suspend fun logout() {
    session.clear()
  }

  suspend fun androidLatest(): AndroidLatestResponse? {
    // Sent without authorization and without the 401 retry.
    val req = Request.Builder().url("$base/api/launcher/android-latest").get().build()
    val (code, raw) = exec(req)
    if (code !in 200..299) return null
    return json.decodeFromString<AndroidLatestResponse>(raw)
  }

  suspend fun friends(): FriendsResponse {
    val (code, raw) = get("/api/friends")
    if (code !in 200..299) return FriendsResponse()
    return json.decodeFromString<FriendsResponse>(raw)
  }

  suspend fun addFriend(username: String): String? {
    // encodeToString on a String gives a quoted, escaped JSON literal, so the hand-built object
    // stays valid for any username.
    val body = "{\"username\":${json.encodeToString(username)}}"
    val (code, raw) = post("/api/friends", body)
    if (code in 200..299) return null
    return runCatching { json.decodeFromString<ErrorBody>(raw).error }.getOrNull() ?: "Ошибка ($code)"
  }

  suspend fun acceptFriend(friendshipId: String): String? {
    val (code, raw) = post("/api/friends/$friendshipId/accept")
    if (code in 200..299) return null
    return runCatching { json.decodeFromString<ErrorBody>(raw).error }.getOrNull() ?: "Ошибка ($code)"
  }

  /**
   * Same endpoint as getThemeFull; this one keeps only the theme field.
   */
  suspend fun getTheme(): ZThemeDto? {
    val (code, raw) = get("/api/theme")
    if (code !in 200..299) return null
    return json.decodeFromString<ThemeResponse>(raw).theme
  }

  suspend fun getThemeFull(): ThemeResponse? {
    val (code, raw) = get("/api/theme")
    if (code !in 200..299) return null
    return json.decodeFromString<ThemeResponse>(raw)
  }

  suspend fun saveClientLanguage(language: String): String? {
    // Produces {"client":{"language":"ru"}} for language "ru".
    val body = buildString {
      append("{\"client\":{\"language\":")
      append(json.encodeToString(language))
      append("}}")
    }
    // Local PUT helper with the same single-retry-after-refresh pattern as launcherSession.
    suspend fun attempt(): Pair<Int, String> {
      val req = withAuth(
        Request.Builder()
          .url("$base/api/theme")
          .put(body.toRequestBody(media)),
      ).build()
      return exec(req)
    }
    var (code, raw) = attempt()
    if (code == 401 && refreshIfNeeded()) {
      val second = attempt()
      code = second.first
      raw = second.second
    }
    return if (code in 200..299) null else runCatching { json.decodeFromString<ErrorBody>(raw).error }.getOrNull() ?: "Ошибка ($code)"
  }

  suspend fun account(): AccountResponse {
    val (code, raw) = get("/api/account")
    if (code !in 200..299) return AccountResponse()
    return json.decodeFromString<AccountResponse>(raw)
  }

  /**
   * The parameter takes the name code, so the HTTP status is held in status.
   */
  suspend fun redeem(code: String): RedeemResponse {
    val payload = json.encodeToString(RedeemBody(code = code))
    val (status, raw) = post("/api/wallet/redeem", payload)
    val parsed = decodeReply(status, raw) { RedeemResponse() }
    return if (status in 200..299) {
      // On 2xx ok is forced true, whatever the body says.
      parsed.copy(ok = true)
    } else {
      parsed.copy(error = parsed.error ?: "Ошибка ($status)")
    }
  }

  suspend fun getProfile(): ProfileUserDto? {
    val (code, raw) = get("/api/profile")
    if (code !in 200..299) return null
    return json.decodeFromString<ProfileResponse>(raw).user
  }

  /**
   * Sends a PATCH; returns null on success, otherwise the server's error or a fallback with the
   * code.
   */
  suspend fun patchProfile(patch: ProfilePatchBody): String? {
    val payload = json.encodeToString(patch)
    suspend fun attempt(): Pair<Int, String> {
      val req = withAuth(
        Request.Builder().url("$base/api/profile").patch(payload.toRequestBody(media)),
      ).build()
      return exec(req)
    }
    var (code, raw) = attempt()
    if (code == 401 && refreshIfNeeded()) {
      val second = attempt()
      code = second.first
      raw = second.second
    }
    if (code in 200..299) return null
    return runCatching { json.decodeFromString<ErrorBody>(raw).error }.getOrNull() ?: "Ошибка ($code)"
  }

  suspend fun searchFriends(q: String): List<FriendSearchHit> {
    val enc = java.net.URLEncoder.encode(q, "UTF-8")
    val (code, raw) = get("/api/friends/search?q=$enc")
    if (code !in 200..299) return emptyList()
    return json.decodeFromString<FriendSearchResponse>(raw).results
  }

  suspend fun addFriendBySlug(profileSlug: String): String? {
    val body = "{\"profileSlug\":${json.encodeToString(profileSlug)}}"
    val (code, raw) = post("/api/friends", body)
    if (code in 200..299) return null
    return runCatching { json.decodeFromString<ErrorBody>(raw).error }.getOrNull() ?: "Ошибка ($code)"
  }

  suspend fun saveTheme(theme: ZThemeDto): String? {
    // Nests the serialized theme under a "theme" key in the PUT body.
    val body = "{\"theme\":${json.encodeToString(theme)}}"
    suspend fun attempt(): Pair<Int, String> {
      val req = withAuth(
        Request.Builder()
          .url("$base/api/theme")
          .put(body.toRequestBody(media)),
      ).build()
      return exec(req)
    }
    var (code, raw) = attempt()
    if (code == 401 && refreshIfNeeded()) {
      val second = attempt()
      code = second.first
      raw = second.second
    }
    return if (code in 200..299) null else runCatching { json.decodeFromString<ErrorBody>(raw).error }.getOrNull() ?: "Ошибка ($code)"
  }

  suspend fun listDms(): List<DmPeerDto> {
    val (code, raw) = get("/api/dm")
    if (code !in 200..299) return emptyList()
    return json.decodeFromString<DmListResponse>(raw).dms
  }

  suspend fun openDm(username: String): OpenDmResponse {
    val payload = json.encodeToString(OpenDmBody(username = username))
    val (code, raw) = post("/api/dm", payload)
    val parsed = decodeReply(code, raw) { OpenDmResponse() }
    // Success also requires a non-blank channelId in the reply.
    return if (code in 200..299 && !parsed.channelId.isNullOrBlank()) {
      parsed
    } else {
      parsed.copy(error = parsed.error ?: "Не удалось открыть чат ($code)")
    }
  }

  suspend fun channelMessages(channelId: String): List<ChatMessageDto> {
    // The channel id is form-encoded before going into the path, so a space becomes '+'.
    val id = java.net.URLEncoder.encode(channelId, "UTF-8")
    val (code, raw) = get("/api/channels/$id/messages")
    if (code !in 200..299) return emptyList()
    return json.decodeFromString<MessagesResponse>(raw).messages
  }

  suspend fun sendMessage(channelId: String, text: String): SendMessageResponse {
    val id = java.net.URLEncoder.encode(channelId, "UTF-8")
    val payload = json.encodeToString(SendMessageBody(body = text))
    val (code, raw) = post("/api/channels/$id/messages", payload)
    val parsed = decodeReply(code, raw) { SendMessageResponse() }
    // Success also requires the reply to contain the created message.
    return if (code in 200..299 && parsed.message != null) {
      parsed
    } else {
      parsed.copy(error = parsed.error ?: "Не отправлено ($code)")
    }
  }

  suspend fun notifications(): NotificationsResponse {
    val (code, raw) = get("/api/notifications")
    if (code !in 200..299) return NotificationsResponse()
    return json.decodeFromString<NotificationsResponse>(raw)
  }

  /**
   * markAllRead takes precedence over id; with neither, false is returned and no request is sent.
   */
  suspend fun markNotifications(markAllRead: Boolean = false, id: String? = null): Boolean {
    val payload = when {
      markAllRead -> "{\"markAllRead\":true}"
      !id.isNullOrBlank() -> "{\"id\":${json.encodeToString(id)}}"
      else -> return false
    }
    val (code, _) = post("/api/notifications", payload)
    return code in 200..299
  }

  suspend fun postPresence(
    presenceStatus: String = "ONLINE",
    playingSlug: String? = null,
    playingTitle: String? = null,
  ): Boolean {
    val payload = json.encodeToString(
      PresenceBody(
        presenceStatus = presenceStatus,
        playingSlug = playingSlug,
        playingTitle = playingTitle,
      ),
    )
    // Returns only whether the server accepted the update; the body is ignored.
    val (code, _) = post("/api/presence", payload)
    return code in 200..299
  }

  /**
   * SSE чата. Переподключение при обрыве; авто-обновление токена при 401 на SSE.
   * Событие [SseMessageEvent] с полем needAuth — UI может предложить перезайти.
   */
  fun chatStream(channelId: String): Flow<SseMessageEvent> = callbackFlow {
    val encodedId = java.net.URLEncoder.encode(channelId, "UTF-8")
    val path = "/api/channels/$encodedId/stream"
    // Holds the call in flight so awaitClose can cancel it from outside the worker; that is what
    // ends a blocking read that coroutine cancellation alone would not interrupt.
    val callHolder = arrayOfNulls<Call>(1)
    // Runs in the callbackFlow's scope, so it shares cancellation with the collector.
    val worker = launch(Dispatchers.IO) {
      // Delay before each reconnect, doubled after every wait up to 15 s: 1.2 s, 2.4 s, 4.8 s, 9.6
      // s, then 15 s. An accepted connection resets it to 0.4 s.
      var backoffMs = 1_200L
      var stop = false
      while (isActive) {
        try {
          val currentCall = sseClient.newCall(
            withAuth(Request.Builder().url("$base$path").get()).build(),
          )
          callHolder[0] = currentCall
          currentCall.execute().use { resp ->
            when {
              resp.code == 401 || resp.code == 403 -> {
                // Only a 401 is refreshed, as a new token can't lift a 403. A refreshed token is
                // picked up by withAuth on the next loop pass. The loop still emits "reconnecting"
                // and waits the 0.4 s first.
                if (resp.code == 401 && refreshIfNeeded()) {
                  backoffMs = 400L
                  return@use
                }
                // Tells the collector to sign in again, then closes the flow; stop keeps the loop
                // from reconnecting.
                send(SseMessageEvent(needAuth = true))
                stop = true
                close()
                return@use
              }
              // Any other non-2xx closes the stream without an event.
              !resp.isSuccessful -> {
                stop = true
                close()
                return@use
              }
            }
            val body = resp.body ?: run {
              stop = true
              close()
              return@use
            }
            val source = body.source()
            // Minimal SSE parser: "event:" sets the type, "data:" lines are joined with '\n', and
            // a blank line dispatches one event. Other lines, such as "id:" or ":" comments, are
            // ignored.
            var eventType = ""
            val data = StringBuilder()
            backoffMs = 400L
            while (isActive) {
              // End of stream or a read error ends this connection; the outer loop then
              // reconnects.
              val line = runCatching { source.readUtf8Line() }.getOrNull() ?: break
              when {
                line.isEmpty() -> {
                  val payloadRaw = data.toString()
                  if (payloadRaw.isNotEmpty()) {
                    // A payload that does not decode as a ChatMessageDto is still sent, with
                    // message null, so type-only events reach the collector.
                    send(
                      SseMessageEvent(
                        type = eventType,
                        message = runCatching {
                          json.decodeFromString<ChatMessageDto>(payloadRaw)
                        }.getOrNull(),
                      ),
                    )
                  }
                  eventType = ""
                  data.setLength(0)
                }
                line.startsWith("event:") ->
                  eventType = line.drop("event:".length).trim()
                line.startsWith("data:") -> {
                  if (data.isNotEmpty()) data.append('\n')
                  // The space after "data:" is kept; JSON decoding tolerates it.
                  data.append(line.drop("data:".length))
                }
              }
            }
          }
        } catch (_: Exception) {
          // сеть/тайм-аут — ниже ждём и переподключаемся
        }
        // канал уже закрыт — переподключаться некуда
        if (stop) break
        // A "reconnecting" event is sent before every wait, including after a clean end of stream.
        if (runCatching { isActive }.getOrDefault(false)) {
          send(SseMessageEvent(type = "reconnecting"))
          delay(backoffMs)
          backoffMs = (backoffMs * 2).coerceAtMost(15_000L)
        }
      }
    }
    // Runs when the collector stops or close() is called: it first cancels the HTTP call to
    // unblock the read, then cancels the worker.
    awaitClose {
      callHolder[0]?.cancel()
      worker.cancel()
    }
  }
}
