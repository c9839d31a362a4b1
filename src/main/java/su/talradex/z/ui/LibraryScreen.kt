/*
 * Lays out the user's library and the store in one lazy grid of cover cards. A one-time effect
 * loads the library and wallet balance, and a second effect keyed on the query reloads the store
 * on each edit. Full-width header items split the sections and hold the balance and the search
 * field, while gameCards adds one single-span card per game that opens the game on tap.
 */
package su.talradex.z.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import su.talradex.z.data.GameDto

/** The user's games, then the store: wallet balance, search and the games found. */
@Composable
fun LibraryScreen(vm: ZViewModel, onOpenGame: (String) -> Unit) {
    // Null until the library request finishes, which keeps the empty-library text hidden while
    // loading; a failure gives an empty list and so shows that text.
    val library = remember { mutableStateOf<List<GameDto>?>(null) }
    val store = remember { mutableStateOf<List<GameDto>>(emptyList()) }
    // Null hides the balance line, both before loading and after a failed request.
    val balance = remember { mutableStateOf<Int?>(null) }
    val query = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        library.value = apiCatching { vm.api.library() }.getOrDefault(emptyList())
        balance.value = apiCatching { vm.api.wallet().balance }.getOrNull()
    }
    // A blank query lists the whole store.
    LaunchedEffect(query.value) {
        // Each keystroke restarts this effect and cancels the running request; the query is sent
        // untrimmed, and a failure empties the store.
        store.value = apiCatching { vm.api.store(query.value) }.getOrDefault(emptyList())
    }

    // One grid for the whole screen; headers span a full line.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // GridCells.Adaptive(150.dp) fits as many columns of at least 150dp as the width allows,
        // for example two on a 360dp screen with 328dp left after padding; this header still spans
        // them all.
        header("mine") { Text("Мои игры", style = MaterialTheme.typography.titleLarge) }
        if (library.value?.isEmpty() == true) header("empty") { Text("В библиотеке пока нет игр") }
        gameCards(library.value.orEmpty(), onOpenGame)
        header("store") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Магазин", style = MaterialTheme.typography.titleLarge)
                balance.value?.let { Text("Баланс: $it ₽") }
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    label = { Text("Поиск") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        gameCards(store.value, onOpenGame)
    }
}

/**
 * maxLineSpan makes the header take every column of its line; grid keys have to be unique, which
 * the fixed names give.
 */
private fun LazyGridScope.header(key: String, content: @Composable () -> Unit) =
    item(key = key, span = { GridItemSpan(maxLineSpan) }) { content() }

private fun LazyGridScope.gameCards(games: List<GameDto>, onOpenGame: (String) -> Unit) =
    items(
        count = games.size,
        span = GameGridSpanAt({ _, _ -> GridItemSpan(1) }, games),
        contentType = GameGridContentTypeAt(GameGridNoKey, games),
    ) { i -> GameCard(games[i], GameOpenAction(onOpenGame, games[i])) }

@Composable
private fun GameCard(game: GameDto, onClick: () -> Unit) {
    // Clipping comes first so the surface background and the tap ripple both follow the rounded
    // corners.
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick),
    ) {
        // A 16:9 box cropped to fill gives every cover the same shape whatever the image size.
        AsyncImage(
            model = game.coverUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            contentScale = ContentScale.Crop,
        )
        // One line, cut with an ellipsis, so a long title does not change the card's height.
        Text(
            game.title,
            modifier = Modifier.padding(8.dp),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
