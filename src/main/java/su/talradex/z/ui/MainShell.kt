/*
 * Hosts the signed-in app: a Scaffold with a top bar, where a bell shows the unread count, and a
 * bottom bar of four tabs around a NavHost of routes. Three effects feed it. The user's own id is
 * loaded once for the DM chat, the unread count is refreshed whenever the route changes, and a
 * pending link from the view model is consumed and opened through mainShellOpenHref. Bar colours
 * come from the theme strings through themeColor, with the default ThemeUiState's values passed as
 * the fallback. Callbacks reach the graph through updated states, so the latest ones run without
 * rebuilding it.
 */
package su.talradex.z.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/**
 * One bottom-bar entry. route must match a route declared in the NavHost below, or the tab never
 * shows as selected.
 */
private class ShellTab(val route: String, val label: String, val icon: ImageVector)

/**
 * List order is the left-to-right order of the bottom bar.
 */
private val shellTabs = listOf(
    ShellTab("library", "Библиотека", Icons.Default.Home),
    ShellTab("community", "Сообщество", Icons.Default.Person),
    ShellTab("theme", "Тема", Icons.Default.Edit),
    ShellTab("account", "Аккаунт", Icons.Default.AccountCircle),
)

/** The signed-in app: top and bottom bars around the navigation graph of the MainShell* screens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainShell(
    vm: ZViewModel,
    theme: ThemeUiState,
    onThemeChange: (ThemeUiState) -> Unit,
    onLogout: () -> Unit,
) {
    val nav = rememberNavController()
    /**
     * Empty until me() succeeds. It is handed to the DM chat as a state, so that screen sees the
     * id once it arrives.
     */
    val myUserId = remember { mutableStateOf("") }
    val unread = remember { mutableIntStateOf(0) }
    // The graph reads these through states, so a theme change doesn't rebuild it.
    val currentTheme = rememberUpdatedState(theme)
    val themeChange by rememberUpdatedState(onThemeChange)
    val logout by rememberUpdatedState(onLogout)
    /**
     * Null before the graph has a destination, in which case no tab is marked selected.
     */
    val route = nav.currentBackStackEntryAsState().value?.destination?.route

    LaunchedEffect(Unit) {
        // On failure the id stays empty, and no retry is made.
        apiCatching { vm.api.me() }.getOrNull()?.let { myUserId.value = it.id }
    }
    // The unread count is fetched again on each change of screen.
    LaunchedEffect(route) {
        // A failed fetch keeps the previous count on the badge.
        apiCatching { vm.api.notifications() }.getOrNull()?.let { unread.intValue = it.unread }
    }
    /**
     * Read outside the effect, so every new link restarts it with that value.
     */
    val href = vm.pendingHref.value
    LaunchedEffect(href) {
        if (href != null) {
            // Cleared before navigating, so the same link isn't opened twice. The clear restarts
            // the effect with null, and that run does nothing.
            vm.pendingHref.value = null
            mainShellOpenHref(nav, href)
        }
    }

    val panel = themeColor(theme.panel, ThemeUiState().panel)
    val text = themeColor(theme.text, ThemeUiState().text)
    val accent = themeColor(theme.accent, ThemeUiState().accent)
    Scaffold(
        containerColor = Color.Transparent,
        contentColor = text,
        topBar = {
            TopAppBar(
                title = { Text("Z") },
                actions = {
                    IconButton(onClick = { nav.navigate("notifications") { launchSingleTop = true } }) {
                        // The badge appears only for a positive count, and the full number is
                        // shown without a cap.
                        BadgedBox(badge = { if (unread.intValue > 0) Badge { Text("${unread.intValue}") } }) {
                            Icon(Icons.Default.Notifications, contentDescription = "Уведомления")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = panel,
                    titleContentColor = text,
                    actionIconContentColor = text,
                ),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = panel, contentColor = text) {
                for (tab in shellTabs) {
                    NavigationBarItem(
                        selected = route == tab.route,
                        onClick = {
                            nav.navigate(tab.route) {
                                // Tab switches unwind the stack back to library, so moving between
                                // tabs doesn't pile up entries, and Back from a tab returns to
                                // library.
                                popUpTo("library")
                                // Pressing the current tab again doesn't push a second copy of it.
                                launchSingleTop = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null, tint = if (route == tab.route) accent else text) },
                        label = { Text(tab.label, color = text) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = "library", modifier = Modifier.padding(padding)) {
            composable("library", content = MainShellLibrary(vm, nav).content)
            composable("game/{slug}", content = MainShellGame(vm, nav).content)
            composable("community", content = MainShellCommunity(vm, nav).content)
            // Both path segments are required. A link-opened chat fills the user segment with "-".
            composable("dm/{channelId}/{user}", content = MainShellDmChat(vm, nav, myUserId).content)
            // Wrapped in a lambda so the latest onLogout runs, not the one from first composition.
            composable("account", content = MainShellAccount(vm, { logout() }, nav).content)
            composable("profile-edit", content = MainShellProfileEdit(vm, nav).content)
            // The theme is read from the state inside the destination, so a theme change
            // recomposes only this screen.
            composable("theme") { MainShellTheme(vm, currentTheme.value, { themeChange(it) }).content(this, it) }
            composable("notifications") { MainShellNotificationsContent(vm, nav)(this, it) }
        }
    }
}

/** Opens an in-app link: "/games/<slug>", "/dm/<channelId>" or "/friends"; any other is ignored. */
internal fun mainShellOpenHref(nav: NavHostController, href: String) {
    // Examples: "/games/abc" navigates to "game/abc", "/dm/42" to "dm/42/-", and only the exact
    // "/friends" to "community".
    when {
        href.startsWith("/games/") -> nav.navigate("game/" + href.removePrefix("/games/"))
        href.startsWith("/dm/") -> nav.navigate("dm/" + href.removePrefix("/dm/") + "/-")
        href == "/friends" -> nav.navigate("community")
    }
}
