/*
 * Draws a sign-in form whose fields, error text and busy flag live in remembered state, and sends
 * them through backend.login in a coroutine when the button is pressed. Blank fields are rejected
 * before any request. A thrown call is turned into a TokenResponse that carries only a connection
 * error, so both paths reach the same handling. If the server answers with needTotp, a code field
 * appears and the next press sends its value. onLoggedIn runs only when there is no error, no
 * pending TOTP request and the session holds stored tokens.
 */
package su.talradex.z.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import su.talradex.z.data.TokenResponse
import su.talradex.z.data.ZApi

/** Sign-in with login and password; the server may ask for a TOTP code as a second step. */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, backend: ZApi) {
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val totp = remember { mutableStateOf("") }
    // Only ever set to true, so once the server has asked for a code the field stays for the life
    // of this screen.
    val needTotp = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // True while a request is in flight; it disables the button so a second press can't start a
    // parallel login.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Вход в Z", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)
        OutlinedTextField(
            value = login.value,
            onValueChange = { login.value = it },
            label = { Text("Логин") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The code field exists only after the server has asked for it.
        if (needTotp.value) {
            OutlinedTextField(
                value = totp.value,
                onValueChange = { totp.value = it },
                label = { Text("Код 2FA") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The last error stays on screen until the next press that passes the blank check clears
        // it.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                // Blank fields are refused here, before any request.
                if (login.value.isBlank() || password.value.isBlank()) {
                    error.value = "Введите логин и пароль"
                    // Leaves only the click handler, so busy stays false and no request starts.
                    return@Button
                }
                busy.value = true
                error.value = null
                scope.launch {
                    // Success and failure both end here as one TokenResponse, and the checks below
                    // read only its fields.
                    val r = apiCatching {
                        // The login is trimmed but the password is sent as typed. The code is null
                        // until needTotp is set, so the first attempt never carries one.
                        backend.login(login.value.trim(), password.value, totp.value.takeIf { needTotp.value })
                    }.getOrElse { TokenResponse(error = "Нет связи с сервером") }
                    if (r.needTotp == true) needTotp.value = true
                    error.value = r.error
                    // Reset before navigating away, so the button is enabled again on every
                    // outcome.
                    busy.value = false
                    // login() stores the tokens only when the server gave both.
                    if (r.error == null && r.needTotp != true && backend.session.hasStoredSession()) onLoggedIn()
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Войти")
        }
    }
}
