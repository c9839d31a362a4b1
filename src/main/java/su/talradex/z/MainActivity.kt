package su.talradex.z

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import su.talradex.z.ui.ZAppRoot
import su.talradex.z.ui.ZViewModel
import su.talradex.z.ui.theme.ZTheme

class MainActivity : ComponentActivity() {
    private lateinit var vm: ZViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A factory of this Application: the shared default one keeps the first Application it saw.
        vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[ZViewModel::class.java]
        // A tapped system notification carries its link; the shell opens it.
        vm.pendingHref.value = intent?.getStringExtra(EXTRA_HREF)
        setContent { ZTheme { ZAppRoot(vm) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_HREF)?.let { vm.pendingHref.value = it }
    }

    companion object {
        const val EXTRA_HREF = "href"
    }
}
