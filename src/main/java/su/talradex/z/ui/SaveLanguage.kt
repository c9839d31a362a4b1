/*
 * Saves the language through the API, showing its error text or a saved message.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState

internal suspend fun saveLanguage(vm: ZViewModel, id: String, langMsg: MutableState<String>) {
    val err = vm.api.saveClientLanguage(id)
    langMsg.value = err ?: "Сохранено"
}
