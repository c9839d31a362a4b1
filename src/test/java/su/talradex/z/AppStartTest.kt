/*
 * Drives the app from launch against the test server: one test starts with stored tokens and
 * checks that the theme answered at start reaches the theme screen. The other starts signed out
 * and walks through sign-in. In each class the TestApi rule runs first (order 0), so the server is
 * up and its routes are set before appRule launches MainActivity. A route set inside a test
 * replaces the earlier answer for the same key and serves every request made after it.
 */
package su.talradex.z

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // The start's requests go out as the activity starts: the theme is answered before that.
    @get:Rule(order = 0) val api = TestApi().apply { json("GET /api/theme", """{"theme":{"accent":"#22c55e"}}""") }
    @get:Rule(order = 1) val compose = appRule()

    @Test
    fun storedSessionReachesTheShellWithTheAccountTheme() {
        compose.click("Тема")
        // The accent appears as text on the theme screen only if the start's theme request got
        // this route's body rather than TestApi's default empty theme.
        compose.await("#22c55e")
    }
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val api = TestApi(signedIn = false)
    @get:Rule(order = 1) val compose = appRule()

    @Test
    fun signInThroughTotpAfterAWrongPassword() {
        api.on("POST /api/auth/token") {
            // clone() reads a copy of the recorded body, so the original buffer can still be read
            // later through api.sent.
            val body = it.body.clone().readUtf8()
            // There are three answers, chosen by the body. Without the quoted password "secret" it
            // is a 401 with an error. With it but with no totpCode, the app is asked for a code.
            // With both, it gets tokens a2/r2. For example, "wrong" gives the 401 and "secret"
            // alone gives needTotp.
            when {
                "\"secret\"" !in body -> MockResponse().setResponseCode(401).setBody("""{"error":"Неверный пароль"}""")
                "totpCode" !in body -> MockResponse().setBody("""{"needTotp":true}""")
                else -> MockResponse().setBody("""{"accessToken":"a2","refreshToken":"r2"}""")
            }
        }
        compose.click("Войти")
        compose.await("Введите логин и пароль")
        // Empty fields only bring up a prompt: no request reached the token route.
        assertTrue(api.sent("POST /api/auth/token").isEmpty())

        compose.onNodeWithText("Логин").performTextInput("alina")
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        compose.click("Войти")
        compose.await("Неверный пароль")

        // Replacement rather than input, so the field holds "secret" and not "wrongsecret".
        compose.onNodeWithText("Пароль").performTextReplacement("secret")
        compose.click("Войти")
        compose.await("Код 2FA")
        compose.onNodeWithText("Код 2FA").performTextInput("424242")
        compose.click("Войти")
        compose.await("Библиотека")
        assertTrue(api.sent("POST /api/auth/token").last().contains("\"totpCode\":\"424242\""))
        // The session kept by ZApp holds the access token from the final answer, not the stored
        // default.
        assertEquals("a2", (compose.activity.application as ZApp).session.getAccess())
    }
}
