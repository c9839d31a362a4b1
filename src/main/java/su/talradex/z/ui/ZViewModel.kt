package su.talradex.z.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import su.talradex.z.ZApp
import su.talradex.z.data.ZApi

class ZViewModel(app: Application) : AndroidViewModel(app) {
    val api: ZApi = (app as ZApp).api

    /** A link from a tapped system notification, waiting for MainShell to open it. */
    val pendingHref = mutableStateOf<String?>(null)
}
