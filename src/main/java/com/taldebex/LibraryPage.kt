package com.taldebex

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldebex.core.BIOS
import com.taldebex.core.Game
import com.taldebex.core.RomCheck
import com.taldebex.core.gameForSet
import com.taldebex.core.romSet
import com.taldebex.core.setName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ROM library: unlock it with the key (and address) kept in Prefs, list its zips, download
 * one or all of them (the BIOS first), each one checked and installed through [RomStore.add].
 */
@Composable
fun LibraryPage(roms: RomStore, hasBios: Boolean, onBack: () -> Unit, onPlay: (Game, String) -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val scope = rememberCoroutineScope()
    var key by rememberSaveable { mutableStateOf(prefs.libraryKey ?: "") }
    var url by rememberSaveable { mutableStateOf(prefs.libraryUrl) }
    var showUrl by rememberSaveable { mutableStateOf(false) }
    // With no key saved yet, the page opens on the unlock panel.
    var askKey by remember { mutableStateOf(prefs.libraryKey == null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var entries by remember { mutableStateOf<List<Library.Entry>>(emptyList()) }
    // Per file: the running download, or its result.
    val downloads = remember { mutableStateMapOf<String, Download>() }
    var bios by remember { mutableStateOf(hasBios) }
    // Download all: how many are done of how many.
    var done by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }

    fun load() {
        scope.launch {
            loading = true
            error = null
            try {
                entries = withContext(Dispatchers.IO) { savedLibraryEntries(prefs) }
                askKey = false
            } catch (e: Library.WrongKey) {
                askKey = true
                error = e.message
            } catch (e: Exception) {
                error = e.message ?: "Couldn't reach the library"
            }
            loading = false
        }
    }
    LaunchedEffect(Unit) { if (!askKey) load() }

    // Downloads one zip into a temp file and installs it; false when it failed.
    suspend fun download(entry: Library.Entry): Boolean {
        downloads[entry.name] = Download()
        val result = try {
            withContext(Dispatchers.IO) {
                val tmp = roms.partFile("library")
                try {
                    var shown = -1L
                    savedLibrary(prefs).download(entry.name, tmp) { n ->
                        // One update per percent is enough for the bar.
                        val pct = if (entry.size > 0) n * 100 / entry.size else 0
                        if (pct != shown) { shown = pct; downloads[entry.name] = Download(done = n) }
                    }
                    val check = roms.add(tmp)
                    val set = when (check) {
                        is RomCheck.Game -> check.set.name
                        RomCheck.Bios -> setName(BIOS)
                        else -> null
                    }
                    // Remembers what the file turned out to be, whatever its name.
                    prefs.setLibrarySet(entry.name, set)
                    Download(entry.size, check.message(), ok = set != null)
                } catch (e: Library.WrongKey) {
                    throw e
                } catch (e: Exception) {
                    tmp.delete()
                    Download(result = e.message ?: "The download failed", retry = true)
                }
            }
        } catch (e: Library.WrongKey) {
            downloads.remove(entry.name)
            askKey = true
            error = e.message
            return false
        }
        if (result.ok && prefs.librarySet(entry.name) == setName(BIOS)) bios = true
        downloads[entry.name] = result
        return result.ok
    }

    val rows = entries.map { e ->
        val set = prefs.librarySet(e.name) ?: setName(e.name)
        val game = gameForSet(set)
        val d = downloads[e.name]
        val state = when {
            d == null -> if (roms.has("$set.zip")) RowState.OnPhone else RowState.Idle
            d.result == null -> RowState.Downloading(if (e.size > 0) d.done.toFloat() / e.size else 0f)
            else -> RowState.Done(d.result, d.ok, d.retry)
        }
        val title = game?.fullTitle ?: romSet(set)?.title ?: if (set == setName(BIOS)) "Neo Geo BIOS" else e.name
        LibraryRowUi(e.name, title, "${e.name} · ${"%.1f".format(e.size / 1_048_576.0)} MB", state, game, set)
    }
    val busy = downloads.values.any { it.result == null }
    val ui = LibraryUi(askKey = askKey, loading = loading, error = error, rows = rows, busy = busy)

    LibraryScreen(
        ui, key, { key = it }, url, { url = it }, showUrl,
        onConnect = {
            prefs.libraryKey = key.trim()
            prefs.libraryUrl = url.trim()
            load()
        },
        onShowUrl = { showUrl = true },
        onBack = onBack,
        onDownloadAll = {
            scope.launch {
                // The BIOS first: every Neo Geo game needs it.
                val todo = entries.filter { e -> rows.first { it.file == e.name }.state.let { it == RowState.Idle || it is RowState.Done && !it.ok } }
                    .sortedWith(BiosFirstComparator())
                done = 0
                total = todo.size
                for (e in todo) {
                    download(e)
                    if (askKey) break
                    done++
                }
                total = 0
            }
        },
        onRow = { file ->
            val row = rows.first { it.file == file }
            val game = row.game
            if (row.state == RowState.OnPhone && game != null && row.set != null) {
                if (game.neoGeo && !bios) Toast.makeText(context, "Add the Neo Geo BIOS first", Toast.LENGTH_SHORT).show()
                else onPlay(game, row.set)
            } else {
                scope.launch { download(entries.first { it.name == file }) }
            }
        },
        onRetry = { load() },
        onChangeKey = {
            askKey = true
            error = null
        },
        done = done,
        total = total,
    )
}

/** What the library page draws: the unlock panel, or the list of zips with their states. */
@Composable
fun LibraryScreen(
    ui: LibraryUi,
    key: String,
    onKey: (String) -> Unit,
    url: String,
    onUrl: (String) -> Unit,
    showUrl: Boolean,
    onConnect: () -> Unit,
    onShowUrl: () -> Unit,
    onBack: () -> Unit,
    onDownloadAll: () -> Unit,
    onRow: (String) -> Unit,
    onRetry: () -> Unit,
    onChangeKey: () -> Unit,
    done: Int,
    total: Int,
) {
    val more = ui.rows.any { it.state == RowState.Idle || it.state is RowState.Done && !it.state.ok }
    ArcadeScreen(
        title = "Library",
        onBack = onBack,
        kicker = "Your games",
        actions = if (!ui.askKey && (more || total > 0)) {
            {
                GoldButton(
                    if (total > 0) "Downloading ${done + 1} of $total" else "Download all",
                    onDownloadAll, Modifier.fillMaxWidth(), enabled = !ui.busy,
                )
            }
        } else null,
    ) {
        when {
            ui.askKey -> with(LibraryPanelContent(key, onKey, url, onConnect, showUrl, onUrl, ui, onShowUrl)) { Content() }
            ui.loading -> Text("Opening your library…", color = Palette.muted, fontSize = 14.sp)
            ui.error != null -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(Palette.red)
                    Spacer(Modifier.width(8.dp))
                    Text(ui.error, color = Palette.red, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    GhostButton("Retry", onRetry, compact = true)
                }
            }
            ui.rows.isEmpty() -> Text("There are no zips in this library yet.", color = Palette.muted, fontSize = 14.sp)
            else -> {
                val item = LibraryRowItem(ui, onRow)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ui.rows.forEach { item.Content(it, Modifier.fillMaxWidth()) }
                }
            }
        }
        if (!ui.askKey) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Use another key",
                Modifier.align(Alignment.CenterHorizontally).clickable(onClick = onChangeKey).padding(12.dp),
                color = Palette.muted, fontSize = 13.sp,
            )
        }
    }
}

/** Restart body of [LibraryScreen], as [LibraryScreenRestart] calls it. */
fun restartLibraryScreen(
    ui: LibraryUi, key: String, onKey: (String) -> Unit, url: String, onUrl: (String) -> Unit, showUrl: Boolean,
    onConnect: () -> Unit, onShowUrl: () -> Unit, onBack: () -> Unit, onDownloadAll: () -> Unit, onRow: (String) -> Unit,
    onRetry: () -> Unit, onChangeKey: () -> Unit, done: Int, total: Int, composer: Composer, changed: Int,
) = restart(composer, changed) {
    LibraryScreen(ui, key, onKey, url, onUrl, showUrl, onConnect, onShowUrl, onBack, onDownloadAll, onRow, onRetry, onChangeKey, done, total)
}
