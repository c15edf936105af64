/*
 * Builds the Load tab from two lists held in Compose state: save files found under filesDir/saves
 * and, for a signed-in subscriber, the cloud saves fetched from the server. The refresh functions
 * replace those lists, and LoadScreen filters both by the search query and lays them out as cards
 * whose LOAD and delete buttons lead to launchSave, LoadCloudSave and DeleteCloudSave. A local
 * save is matched to a downloaded game by normalized name so it can be launched, while a cloud
 * save is first downloaded into the cache and then launched the same way. The cloud list is
 * reloaded after a sign-in change, a subscription check or a deletion.
 */
package com.evneza.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.evneza.app.R
import com.evneza.app.auth.AuthManager
import com.evneza.app.emulator.CloudSaveManager
import com.evneza.app.subscription.SubscriptionDialog
import com.evneza.app.subscription.SubscriptionManager
import com.google.firebase.auth.FirebaseUser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The Load tab: the save states the emulators write to filesDir/saves/ and, for a signed-in Cloud
// Pass subscriber, the cloud saves on the server; a save opens into its game or is deleted.

/** The auto-save and the user save an emulator writes as <game>_auto.state and <game>_user.savestate. */
internal val SAVE_SUFFIXES = listOf("_auto.state", "_user.savestate")

/** The game on disk a save belongs to: same name once case and punctuation are dropped. */
private fun gameOnDisk(games: List<DownloadedGame>, name: String, console: String? = null): DownloadedGame? {
    // Both sides go through norm, so the save name and each game's file name and title are
    // compared in the same form.
    val key = GameCoverResolver.norm(name)
    // The first matching game wins; with console null any console is accepted, otherwise it must
    // match ignoring case, so a local save whose name fits games on two consoles resolves to
    // whichever the scan lists first.
    return games.firstOrNull {
        (console == null || it.console.equals(console, ignoreCase = true)) &&
            (GameCoverResolver.norm(it.file.nameWithoutExtension) == key || GameCoverResolver.norm(it.title) == key)
    }
}

/**
 * Each call builds the whole list and assigns it once, so the screen sees one update rather than
 * partial lists.
 */
fun refreshLocalSaves(context: Context, localSaves: MutableState<List<LocalSaveItem>>) {
    // The downloaded games are scanned once per refresh and reused for every save file.
    val games = scanDownloadedGames()
    val dateFormat = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.getDefault())
    // listFiles gives null when the saves folder is missing or unreadable; orEmpty turns that into
    // an empty list, so the tab simply shows no saves.
    localSaves.value = File(context.filesDir, "saves").listFiles().orEmpty().mapNotNull { file ->
        val suffix = SAVE_SUFFIXES.firstOrNull { file.name.endsWith(it) } ?: return@mapNotNull null
        val baseName = file.name.removeSuffix(suffix)
        val game = gameOnDisk(games, baseName)
        // isAutoSave relies on _auto.state staying first in SAVE_SUFFIXES. Without a matching game
        // the title is rebuilt from the base name, console and cover are empty and romFile is
        // null, which launchSave then refuses. Size example: 3072 bytes gives 3.0 KB. The result
        // is sorted newest first by file time.
        LocalSaveItem(
            file = file,
            rawBaseName = baseName,
            gameTitle = game?.title ?: GameCoverResolver.restoreLibretroName(baseName),
            console = game?.console ?: "",
            isAutoSave = suffix == SAVE_SUFFIXES[0],
            lastModified = file.lastModified(),
            formattedDate = dateFormat.format(Date(file.lastModified())),
            sizeStr = String.format(Locale.US, "%.1f KB", file.length() / 1024.0),
            romFile = game?.file,
            coverUrl = game?.let { GameCoverResolver.resolveCover(context, it).toString() } ?: ""
        )
    }.sortedByDescending { it.lastModified }
}

/** The user's cloud saves from the server; none for a guest or a user without Cloud Pass. */
fun refreshCloudSaves(user: FirebaseUser?, isCloudLoading: MutableState<Boolean>, cloudSaves: MutableState<List<CloudSave>>) {
    // A guest or non-subscriber gets an empty list at once, with no request and without touching
    // isCloudLoading.
    if (user == null || !SubscriptionManager.isSubscribed.value) {
        cloudSaves.value = emptyList()
        return
    }
    // Set before the request so LoadScreen can show its spinner while the cloud list is still
    // empty.
    isCloudLoading.value = true
    // On a null result the previous list stays in place; in both cases loading is cleared when the
    // callback runs.
    CloudSaveManager.fetchCloudSaves(user.uid) { items ->
        if (items != null) cloudSaves.value = items.map { CloudSave(it.id, it.gameId, it.console, it.gameTitle, it.timestamp, it.downloadUrl) }
        isCloudLoading.value = false
    }
}

/** Starts the save's game from the state in the save. */
fun launchSave(context: Context, save: LocalSaveItem) {
    val rom = save.romFile
    // A save whose game was not found on disk has no ROM, so the user is told to download the game
    // instead of anything being launched.
    if (rom == null) {
        Toast.makeText(context, "Download ${save.gameTitle} first to load this save", Toast.LENGTH_SHORT).show()
        return
    }
    // The game is rebuilt from the save's own fields, and the save file is passed as the state to
    // start from.
    launchGame(context, DownloadedGame(rom, save.gameTitle, save.console, ""), save.file)
}

/** Opens a cloud save: downloads it, then starts its game, found on disk, from that state. */
internal class LoadCloudSave(private val context: Context, private val save: CloudSave) : () -> Unit {
    override fun invoke() {
        // Unlike a local save, the lookup here also requires the console to match, and the disk is
        // scanned again on every tap.
        val game = gameOnDisk(scanDownloadedGames(), save.gameTitle, save.console)
        if (game == null) {
            Toast.makeText(context, "Download ${save.gameTitle} first to load this save", Toast.LENGTH_SHORT).show()
            return
        }
        // The target is named by the save id, so loading the same cloud save again writes to the
        // same cache file.
        val state = File(context.cacheDir, "cloud_saves/${save.id}.state")
        Toast.makeText(context, "☁️ Downloading Save...", Toast.LENGTH_SHORT).show()
        // The game starts only after a successful download; a failure shows a toast and nothing
        // launches.
        CloudSaveManager.downloadSave(save.downloadUrl, state) { downloaded ->
            if (downloaded) launchGame(context, game, state)
            else Toast.makeText(context, "Failed to download cloud save", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Deletes a cloud save on the server, then lists the cloud saves again. */
internal class DeleteCloudSave(
    private val save: CloudSave,
    private val context: Context,
    private val user: FirebaseUser,
    private val isCloudLoading: MutableState<Boolean>,
    private val cloudSaves: MutableState<List<CloudSave>>
) : () -> Unit {
    override fun invoke() {
        CloudSaveManager.deleteCloudSave(save.id) { deleted ->
            Toast.makeText(context, if (deleted) "Cloud save deleted" else "Failed to delete cloud save", Toast.LENGTH_SHORT).show()
            // The list is reloaded whether or not the delete succeeded, so it shows what the
            // server reports afterwards.
            refreshCloudSaves(user, isCloudLoading, cloudSaves)
        }
    }
}

@Composable
fun LoadScreen(onBrowseGames: () -> Unit) {
    val context = LocalContext.current
    // The user is a key of both effects below, so signing in or out restarts them with the new
    // user.
    val user = AuthManager.auth.currentUser
    val localSaves = remember { mutableStateOf<List<LocalSaveItem>>(emptyList()) }
    val cloudSaves = remember { mutableStateOf<List<CloudSave>>(emptyList()) }
    val isCloudLoading = remember { mutableStateOf(false) }
    val showSubscription = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the user: when either changes, ObserverDisposable removes
    // the old observer and a new one is registered holding the current user.
    DisposableEffect(lifecycleOwner, user) {
        val observer = LoadScreenObserver(context, localSaves, user, isCloudLoading, cloudSaves)
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // The cloud list follows the subscription status the server gives.
    LaunchedEffect(user) {
        // The refresh runs inside the status callback, so refreshCloudSaves reads isSubscribed
        // only after the server has answered.
        if (user != null) SubscriptionManager.checkStatus(context, user.uid) { refreshCloudSaves(user, isCloudLoading, cloudSaves) }
    }

    // The query is trimmed and matched anywhere in the title ignoring case; an empty or blank
    // query matches every save. Example: "  mario " finds "Super Mario World".
    val locals = localSaves.value.filter { it.gameTitle.contains(query.trim(), ignoreCase = true) }
    val clouds = cloudSaves.value.filter { it.gameTitle.contains(query.trim(), ignoreCase = true) }
    Column(modifier = Modifier.fillMaxSize().background(darkCharcoal).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("SAVED GAMES", color = accentOrange, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Reloads both lists on demand; the cloud half still clears to empty for a guest or
            // non-subscriber.
            IconButton(onClick = {
                refreshLocalSaves(context, localSaves)
                refreshCloudSaves(user, isCloudLoading, cloudSaves)
            }, content = loadScreenRefreshIcon)
        }
        // The clear button exists only while the query is non-empty and resets it to empty.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = loadScreenSearchPlaceholder,
            leadingIcon = loadScreenSearchIcon,
            trailingIcon = if (query.isNotEmpty()) {
                { IconButton(onClick = { query = "" }, content = loadScreenClearSearchIcon) }
            } else null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
            item { SectionTitle("ON THIS DEVICE") }
            // The hint and Browse button also show when a search matches nothing, and the items
            // call below then adds zero rows.
            if (locals.isEmpty()) {
                item {
                    Column {
                        Text("No save states yet. Save inside a game and it shows up here.", color = textGray, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = onBrowseGames, colors = ButtonDefaults.buttonColors(containerColor = accentOrange), content = loadScreenBrowseGamesButtonContent)
                    }
                }
            }
            // Keys, content types and row content are all built over the same filtered locals
            // list, so an index refers to the same save in all three.
            items(
                locals.size,
                key = LocalSaveKeyLambda(LocalSaveAbsolutePath, locals),
                contentType = LocalSaveContentTypeLambda(LocalSaveNullContentType, locals),
                itemContent = LocalSaveItemContent(locals, context, localSaves).content
            )
            item { SectionTitle("CLOUD SAVES") }
            when {
                // Branch order matters: the subscribe prompt comes before any loading state, and
                // the spinner shows only while loading with nothing to list, so existing cloud
                // saves stay visible during a refresh.
                user == null || !SubscriptionManager.isSubscribed.value -> item {
                    Column {
                        Text("Keep your saves in the cloud and go on playing on any device with Evneza Cloud Pass.", color = textGray, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = ShowSubscriptionDialogAction(showSubscription),
                            colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
                            content = loadScreenSubscribeButtonContent
                        )
                    }
                }
                isCloudLoading.value && clouds.isEmpty() -> item { CircularProgressIndicator(color = accentOrange) }
                clouds.isEmpty() -> item { Text("No cloud saves yet.", color = textGray, fontSize = 13.sp) }
                else -> items(
                    clouds.size,
                    key = CloudSaveKeyLambda(CloudSave::id, clouds),
                    contentType = CloudSaveContentTypeLambda(CloudSaveNullContentType, clouds),
                    itemContent = CloudSaveItemContent(clouds, context, user, isCloudLoading, cloudSaves).content
                )
            }
        }
    }

    // After subscribing, the status is checked again before the cloud list reloads, as in the
    // sign-in effect above.
    if (showSubscription.value) {
        SubscriptionDialog(
            onDismiss = { showSubscription.value = false },
            onSubscribed = {
                showSubscription.value = false
                if (user != null) SubscriptionManager.checkStatus(context, user.uid) { refreshCloudSaves(user, isCloudLoading, cloudSaves) }
            }
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun LocalSaveCard(save: LocalSaveItem, context: Context, onLoad: () -> Unit, onDelete: () -> Unit) {
    SaveCard(
        cover = save.coverUrl,
        title = save.gameTitle,
        kind = listOf(save.console.uppercase(), if (save.isAutoSave) "AUTO-SAVE" else "SAVE STATE").filter { it.isNotEmpty() }.joinToString(" · "),
        detail = "${save.formattedDate} · ${save.sizeStr}",
        onLoad = LoadCallback(onLoad),
        onDelete = DeleteCallback(onDelete),
        deleteLabel = "Delete save"
    )
}

@Composable
fun CloudSaveCard(save: CloudSave, context: Context, onLoad: () -> Unit, onDelete: () -> Unit) {
    // The cover is resolved from title and console once per save id and kept across
    // recompositions.
    val cover = remember(save.id) { GameCoverResolver.resolveCoverForTitle(context, save.gameTitle, save.console) }
    SaveCard(
        cover = cover,
        title = save.gameTitle,
        kind = "${save.console.uppercase()} · CLOUD",
        detail = save.timestamp,
        onLoad = CloudSaveCardLoadAction(onLoad),
        onDelete = CloudSaveCardDeleteAction(onDelete),
        deleteLabel = "Delete cloud save"
    )
}

@Composable
private fun SaveCard(cover: Any, title: String, kind: String, detail: String, onLoad: () -> Unit, onDelete: () -> Unit, deleteLabel: String) {
    // One layout for both kinds of card: cover, title cut to two lines, kind line, detail line,
    // LOAD button and a delete icon.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardDark)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The same placeholder drawable shows while the cover loads and when loading fails.
            AsyncImage(
                model = cover,
                contentDescription = null,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)),
                placeholder = painterResource(R.drawable.game_placeholder),
                error = painterResource(R.drawable.game_placeholder),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = textWhite, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(kind, color = accentOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(detail, color = textGray, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Button(
                    onClick = onLoad,
                    colors = ButtonDefaults.buttonColors(containerColor = accentOrange, contentColor = Color.Black),
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    modifier = Modifier.height(36.dp)
                ) {
                    Text("LOAD", fontWeight = FontWeight.Bold)
                }
            }
            IconButton(onClick = onDelete) {
                // deleteLabel is the icon's only accessible name, so screen readers can tell a
                // local delete from a cloud delete.
                Icon(Icons.Default.Delete, contentDescription = deleteLabel, tint = danger)
            }
        }
    }
}
