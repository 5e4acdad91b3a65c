/*
 * Renders the settings screen: it reads the library and download stores' flows as Compose state
 * and lays the rows out in a single lazy list. Each row feeds a tap to one of four places: a store
 * call, an AppSettings write, a navigation route or an external link. Deleting a source and
 * clearing history or favorites do not act at once. They set one shared `confirm` state, and a
 * dialog then runs the matching store call and resets it. The private helpers draw a source row
 * with its action menu, a generic dropdown picker, a developer link and a kind badge. A share
 * helper hands plain text to the system chooser.
 */
package com.garsanix.talrefen.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garsanix.talrefen.BuildConfigInfo
import com.garsanix.talrefen.Routes
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.SourceKind
import com.garsanix.talrefen.download.DownloadStore
import com.garsanix.talrefen.i18n.AppLanguage
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.AppearanceMode
import com.garsanix.talrefen.i18n.AspectMode
import com.garsanix.talrefen.i18n.AutoRefreshInterval
import com.garsanix.talrefen.i18n.PlayerEngine
import com.garsanix.talrefen.i18n.tr
import com.talrefen.tv.focusClickable
import com.talrefen.tv.openLink
import java.text.DateFormat
import java.util.Date

/**
 * Target of the support row, opened through the local `open` helper like the developer links
 * below.
 */
private const val KOFI_URL = "https://ko-fi.com/exampledev"

/**
 * The opt-in is needed because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(nav: NavController) {
    // Each collectAsState subscribes to a store flow and recomposes the screen on every emission,
    // so rows always render the latest store values rather than copies held here.
    val sources by LibraryStore.sources.collectAsState()
    val activeId by LibraryStore.activeSourceId.collectAsState()
    val syncing by LibraryStore.syncing.collectAsState()
    val errors by LibraryStore.syncErrors.collectAsState()
    val favorites by LibraryStore.favorites.collectAsState()
    val downloads by DownloadStore.records.collectAsState()
    val wifiOnly by DownloadStore.wifiOnly.collectAsState()
    // Resolved again on every recomposition from the current list and id; when it yields null, no
    // source row gets the active check mark.
    val active = LibraryStore.activeSource(sources, activeId)
    val context = LocalContext.current
    // Holds the pending destructive action, or null when no dialog is shown; `remember` keeps it
    // across recompositions only, so a configuration change drops a pending confirmation.
    var confirm by remember { mutableStateOf<Confirm?>(null) }

    // Local shorthand that binds the composition's context so every link row can open a URL with
    // one argument.
    fun open(url: String) = openLink(context, url)

    // Zero content insets mean the Scaffold padding covers only the top bar, not the system bars.
    Scaffold(
        topBar = { TopAppBar(title = { Text(tr("Réglages")) }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(bottom = 32.dp)
        ) {
            // --- Sources ---
            item { Header(title = tr("Sources")) }
            // Keying by id keeps each row's remembered state, such as its open menu, attached to
            // the same source when the list changes; ids must be unique, since LazyColumn rejects
            // duplicate keys.
            items(sources, key = { it.id }) { source ->
                SourceRow(
                    source = source,
                    isActive = source.id == active?.id,
                    isSyncing = source.id in syncing,
                    error = errors[source.id],
                    onSelect = { LibraryStore.activate(source) },
                    onRefresh = { LibraryStore.sync(source.id) },
                    onEdit = { nav.navigate(Routes.edit(source)) },
                    onDelete = { confirm = Confirm.DeleteSource(source) }
                )
            }
            // Adding a source happens on a separate route; this row only navigates.
            item {
                ListItem(
                    modifier = Modifier.focusClickable(onClick = { nav.navigate(Routes.ADD) }),
                    headlineContent = { Text(tr("Ajouter une source")) },
                    leadingContent = { Icon(Icons.Filled.Add, contentDescription = null) }
                )
            }

            // --- Préférences ---
            item { Header(title = tr("Langue et apparence")) }
            // Options list every AppLanguage entry in declaration order, each paired with its
            // native name, which serves as both the shown value and the menu label.
            item {
                ChoiceRow(
                    title = tr("Langue"),
                    value = AppSettings.language.nativeName,
                    icon = Icons.Filled.Settings,
                    options = AppLanguage.entries.map { it to it.nativeName },
                    onSelect = { AppSettings.changeLanguage(it) }
                )
            }
            // Theme changes go through a setter function rather than a direct property write,
            // unlike the player rows below.
            item {
                ChoiceRow(
                    title = tr("Thème"),
                    value = AppSettings.appearance.title,
                    icon = Icons.Filled.Star,
                    options = AppearanceMode.entries.map { it to it.title },
                    onSelect = { AppSettings.changeAppearance(it) }
                )
            }
            // Offers every AutoRefreshInterval entry; the choice is stored through
            // AppSettings.changeAutoRefresh.
            item {
                ChoiceRow(
                    title = tr("Actualisation automatique des sources"),
                    value = AppSettings.autoRefresh.title,
                    icon = Icons.Filled.Refresh,
                    options = AutoRefreshInterval.entries.map { it to it.title },
                    onSelect = { AppSettings.changeAutoRefresh(it) }
                )
            }

            // --- Lecture ---
            item { Header(title = tr("Lecture")) }
            // Player engine and aspect mode are assigned straight to AppSettings properties
            // instead of through change functions.
            item {
                ChoiceRow(
                    title = tr("Lecteur"),
                    value = AppSettings.playerEngine.title,
                    icon = Icons.Filled.PlayArrow,
                    options = PlayerEngine.entries.map { it to it.title },
                    onSelect = { AppSettings.playerEngine = it }
                )
            }
            // Same picker pattern over every AspectMode entry, labelled by each entry's title.
            item {
                ChoiceRow(
                    title = tr("Format d'image"),
                    value = AppSettings.aspectMode.title,
                    icon = Icons.Filled.Settings,
                    options = AspectMode.entries.map { it to it.title },
                    onSelect = { AppSettings.aspectMode = it }
                )
            }
            // The switch reads and writes AppSettings.autoPlay directly; its shown state follows
            // whatever that property returns on the next recomposition.
            item {
                ListItem(
                    headlineContent = { Text(tr("Lecture automatique")) },
                    trailingContent = {
                        Switch(checked = AppSettings.autoPlay, onCheckedChange = { AppSettings.autoPlay = it })
                    }
                )
            }

            // --- Guide TV ---
            item { Header(title = tr("Guide TV")) }
            // Toggles whether the guide refreshes at startup, stored in
            // AppSettings.autoRefreshEpg.
            item {
                ListItem(
                    headlineContent = { Text(tr("Actualiser le guide au démarrage")) },
                    trailingContent = {
                        Switch(checked = AppSettings.autoRefreshEpg, onCheckedChange = { AppSettings.autoRefreshEpg = it })
                    }
                )
            }

            // --- Téléchargements ---
            item { Header(title = tr("Téléchargements")) }
            // The count is the size of the collected download records, so it updates whenever the
            // store emits a new list.
            item {
                ListItem(
                    modifier = Modifier.focusClickable(onClick = { nav.navigate(Routes.DOWNLOADS) }),
                    headlineContent = { Text(tr("Mes téléchargements")) },
                    supportingContent = { Text("${downloads.size}") },
                    leadingContent = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) },
                    trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
                )
            }
            // State comes from the DownloadStore flow and the toggle writes through setWifiOnly,
            // so the switch moves only once the flow emits the new value.
            item {
                SettingsWifiOnlyRow(wifiOnly = wifiOnly, onToggle = { DownloadStore.setWifiOnly(it) })
            }

            // --- Données ---
            item { Header(title = tr("Données")) }
            // Only arms the confirmation; history is cleared in the dialog's confirm handler.
            item {
                ListItem(
                    modifier = Modifier.focusClickable(onClick = { confirm = Confirm.History }),
                    headlineContent = { Text(tr("Effacer l'historique")) }
                )
            }
            // Likewise only arms the confirmation for clearing favorites.
            item {
                ListItem(
                    modifier = Modifier.focusClickable(onClick = { confirm = Confirm.Favorites }),
                    headlineContent = { Text(tr("Effacer les favoris")) }
                )
            }

            // --- Soutien ---
            item { Header(title = tr("Soutenir")) }
            // Opens the support constant through the same link helper as the developer rows.
            item {
                ListItem(
                    modifier = Modifier.focusClickable(onClick = { open(KOFI_URL) }),
                    headlineContent = { Text(tr("Offrir un café")) },
                    supportingContent = { Text("Ko-fi") },
                    leadingContent = { Icon(Icons.Filled.Favorite, contentDescription = null) },
                    trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
                )
            }

            // --- Application ---
            item { Header(title = tr("Application")) }
            // Delegates to the share helper at the end of this file with the composition's
            // context.
            item {
                ListItem(
                    modifier = Modifier.focusClickable(onClick = { shareAppInternal(context) }),
                    headlineContent = { Text(tr("Partager l'application")) },
                    leadingContent = { Icon(Icons.Filled.Share, contentDescription = null) }
                )
            }
            // Version text is read from BuildConfigInfo with the current context on each
            // composition of this item.
            item {
                ListItem(
                    headlineContent = { Text(tr("Version")) },
                    supportingContent = { Text(BuildConfigInfo.versionName(context)) }
                )
            }
            // Shows how many favorites the store currently holds, from the collected flow.
            item {
                ListItem(
                    headlineContent = { Text(tr("Favoris")) },
                    supportingContent = { Text("${favorites.size}") }
                )
            }

            // --- Développeur ---
            item { Header(title = tr("Développeur")) }
            // Developer rows share one layout and differ only in label, handle, icon, tint and
            // link.
            item {
                DeveloperLink(
                    title = "GitHub",
                    handle = "@exampledev",
                    icon = Icons.Filled.Person,
                    tint = Color.DarkGray,
                    onClick = { open("https://github.com/exampledev") }
                )
            }
            // This indented divider sits between the first and second developer rows only.
            item { HorizontalDivider(modifier = Modifier.padding(start = 72.dp)) }
            item {
                DeveloperLink(
                    title = "Telegram",
                    handle = "@exampledev",
                    icon = Icons.AutoMirrored.Filled.Send,
                    tint = Color.Blue,
                    onClick = { open("https://t.me/exampledev") }
                )
            }
            // The mailto link hands the address to whatever the system resolves for e-mail.
            item {
                DeveloperLink(
                    title = tr("E-mail"),
                    handle = "contact@app.example",
                    icon = Icons.Filled.Email,
                    tint = Color.Red,
                    onClick = { open("mailto:contact@app.example") }
                )
            }
        }
    }

    // The dialog exists only while `confirm` is non-null. Tapping outside, pressing back or
    // choosing Cancel sets it to null without acting. The message line is drawn only when the
    // pending action supplies one.
    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(c.title) },
            text = { c.message?.let { Text(it) } },
            confirmButton = {
                TextButton(onClick = {
                    when (c) {
                        is Confirm.DeleteSource -> LibraryStore.remove(c.source)
                        // History and Favorites are matched by equality, while DeleteSource is
                        // matched by type so its source can be passed to remove.
                        Confirm.History -> LibraryStore.clearHistory()
                        // Whatever the branch, `confirm` is reset to null afterwards, which closes
                        // the dialog.
                        Confirm.Favorites -> LibraryStore.clearFavorites()
                    }
                    confirm = null
                }) { Text(tr("Delete")) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text(tr("Cancel")) }
            }
        )
    }
}

// Composable pour en-tête de section
@Composable
private fun Header(title: String, footer: String? = null) {
    // The top padding is larger than the bottom so each header visibly starts a new section while
    // staying close to its rows.
    Column(Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 4.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
        // The secondary line is composed only when a footer string is passed.
        footer?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// Composable pour une ligne de source
@Composable
private fun SourceRow(
    source: PlaylistSource,
    isActive: Boolean,
    isSyncing: Boolean,
    error: String?,
    onSelect: () -> Unit,
    onRefresh: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Each source row has its own menu flag; the id key on the items keeps it with the right
    // source.
    var dropdownExpanded by remember { mutableStateOf(false) }
    // Rebuilt on each recomposition in long style for AppSettings.locale, so dates follow a
    // language change the next time the row recomposes.
    val fmt = DateFormat.getDateInstance(DateFormat.LONG, AppSettings.locale)
    ListItem(
        modifier = Modifier.focusClickable(onClick = onSelect),
        headlineContent = { Text(source.name, fontWeight = FontWeight.SemiBold) },
        supportingContent = {
            Column {
                // An error replaces the kind and expiry lines entirely, and maxLines 3 truncates
                // long messages.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error, maxLines = 3)
                } else {
                    Text(source.kind.title, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // expiresAt is epoch milliseconds, as Date(long) and the currentTimeMillis
                    // comparison show. For example, with now at 1000 and exp at 999, the row shows
                    // the expired wording in the error color. The check runs only on
                    // recomposition, so a row does not flip live at the expiry moment.
                    source.expiresAt?.let { exp ->
                        val expired = exp < System.currentTimeMillis()
                        // The "%@" placeholder in the translated template receives the formatted
                        // date.
                        Text(
                            text = if (expired) tr("Expiré le %@", fmt.format(Date(exp))) else tr("Expire le %@", fmt.format(Date(exp))),
                            color = if (expired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        },
        leadingContent = {
            SourceBadge(source.kind)
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner takes priority, so a source that is both active and syncing shows
                // the spinner and not the check mark.
                if (isSyncing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else if (isActive) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = tr("Active"),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // The Box anchors the DropdownMenu to the overflow button so the menu opens next
                // to it.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { dropdownExpanded = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(expanded = dropdownExpanded, onDismissRequest = { dropdownExpanded = false }) {
                        // Each item closes the menu before calling its callback, so the menu is
                        // not left open behind navigation or the confirm dialog.
                        DropdownMenuItem(
                            text = { Text(tr("Edit")) },
                            onClick = { dropdownExpanded = false; onEdit() },
                            leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) }
                        )
                        // Refresh triggers LibraryStore.sync for this source through the caller's
                        // lambda; progress then shows through `isSyncing`.
                        DropdownMenuItem(
                            text = { Text(tr("Refresh")) },
                            onClick = { dropdownExpanded = false; onRefresh() },
                            leadingIcon = { Icon(Icons.Filled.Refresh, contentDescription = null) }
                        )
                        // Delete only asks the caller to arm the confirmation; no removal happens
                        // here.
                        DropdownMenuItem(
                            text = { Text(tr("Delete")) },
                            onClick = { dropdownExpanded = false; onDelete() },
                            leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) }
                        )
                    }
                }
            }
        }
    )
    // Drawn after every source row, including the last, indented 72dp.
    HorizontalDivider(modifier = Modifier.padding(start = 72.dp))
}

// Composable pour lien développeur
@Composable
private fun DeveloperLink(title: String, handle: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    // The whole row is the click target; its trailing arrow is only decoration.
    ListItem(
        modifier = Modifier.focusClickable(onClick = onClick),
        headlineContent = { Text(title) },
        supportingContent = { Text(handle, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        leadingContent = {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(tint),
                contentAlignment = Alignment.Center
            ) {
                // The icon is drawn white at 20dp inside the 38dp tinted square.
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
            }
        },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
    )
}

// Composable pour choix avec menu déroulant
@Composable
private fun <T> ChoiceRow(title: String, value: String, icon: ImageVector, options: List<Pair<T, String>>, onSelect: (T) -> Unit) {
    // Local to each picker row, so opening one picker never opens another.
    var expanded by remember { mutableStateOf(false) }
    // Wrapping in a Box anchors the menu to this list item instead of to the lazy column.
    Box {
        ListItem(
            modifier = Modifier.focusClickable(onClick = { expanded = true }),
            headlineContent = { Text(title) },
            supportingContent = { Text(value, color = MaterialTheme.colorScheme.primary) },
            leadingContent = { Icon(icon, contentDescription = null) },
            trailingContent = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) }
        )
        // Menu items appear in the order of `options`, which for every caller here is the enum's
        // declaration order.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking closes the menu first, then reports the value; the current choice is not
            // marked in the list.
            options.forEach { (opt, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { expanded = false; onSelect(opt) }
                )
            }
        }
    }
}

// Composable pour la ligne "Wi-Fi only"
@Composable
fun SettingsWifiOnlyRow(wifiOnly: Boolean, onToggle: (Boolean) -> Unit) {
    // Stateless: the caller owns the value and decides what a toggle does.
    ListItem(
        headlineContent = { Text(tr("Téléchargements Wi-Fi seulement")) },
        supportingContent = { Text(tr("Les téléchargements attendent une connexion Wi-Fi")) },
        trailingContent = { Switch(checked = wifiOnly, onCheckedChange = onToggle) }
    )
}

// Pastille colorée indiquant le type de source
@Composable
fun SourceBadge(kind: SourceKind) {
    // As an expression, this `when` must cover every SourceKind, so adding a kind fails
    // compilation until it gets a color here.
    val color = when (kind) {
        SourceKind.M3U -> Color(0xFF673AB7)
        SourceKind.XTREAM -> Color(0xFFE91E63)
        SourceKind.STALKER -> Color(0xFF4CAF50)
    }
    // The square uses the kind color at 10% alpha, and the letter is drawn in the full color.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center
    ) {
        // Shows the first character of the enum constant name, so XTREAM shows "X".
        Text(
            text = kind.name.take(1),
            fontWeight = FontWeight.Bold,
            color = color
        )
    }
}

// Partage de l'application via le sélecteur système
fun shareAppInternal(context: Context) {
    // A plain-text SEND intent carrying a fixed share message with a download link.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "Regardez la TV en direct, des films et des séries avec IPTV Hub Pro ! https://app.example/download")
    }
    // Wrapping the intent in a chooser makes the system show the app picker on every share instead
    // of reusing a default target.
    context.startActivity(Intent.createChooser(intent, "Partager via"))
}
