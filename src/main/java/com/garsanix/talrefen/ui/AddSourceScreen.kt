/*
 * Renders the form that creates a playlist source of any SourceKind or edits an existing one,
 * keeping every field in saveable Compose state seeded from the source being edited. Values
 * derived on each recomposition (trimmed URL, normalized MAC, validity) gate the submit button.
 * Pressing it builds a PlaylistSource with makeSource and checks it with
 * LibraryStore.addWithAccount in a coroutine. An Added result is persisted by save, which also
 * closes the screen; a Rejected result shows its message, and FailureMessage gets a callback that
 * calls save directly, skipping addWithAccount.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garsanix.talrefen.data.AccountInfo
import com.garsanix.talrefen.data.AddResult
import com.garsanix.talrefen.data.CredentialVault
import com.garsanix.talrefen.data.Http
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.SourceKind
import com.garsanix.talrefen.i18n.tr
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSourceScreen(
    onClose: () -> Unit,
    editing: PlaylistSource? = null,
) {
    // This scope belongs to the composition, so a running check is cancelled if the screen leaves
    // it.
    val scope = rememberCoroutineScope()
    val isEditing = editing != null
    // Each field is seeded from editing only on first composition; rememberSaveable then keeps
    // user edits across configuration changes, so a later change of editing does not reset them.
    var kind by rememberSaveable { mutableStateOf(editing?.kind ?: SourceKind.XTREAM) }
    var name by rememberSaveable { mutableStateOf(editing?.name ?: "") }
    var url by rememberSaveable { mutableStateOf(editing?.url ?: "") }
    var username by rememberSaveable { mutableStateOf(editing?.username ?: "") }
    // On edit, prefill the stored password.
    var password by rememberSaveable { mutableStateOf(editing?.let { CredentialVault.password(it.id) } ?: "") }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    // New sources, or edited ones with an empty stored MAC, start from this prefix so the user
    // only types the device-specific part.
    var mac by rememberSaveable {
        mutableStateOf(editing?.macAddress?.takeIf { it.isNotEmpty() } ?: "00:1A:79:")
    }
    // True while the coroutine runs; it disables the button so a second check cannot start
    // meanwhile.
    var testing by rememberSaveable { mutableStateOf(false) }
    // Holds the rejection message to show; it is cleared when the kind changes or a new attempt
    // starts.
    var failure by rememberSaveable { mutableStateOf<String?>(null) }

    val trimmedUrl = url.trim()
    // Example: "00-1a-79-ab-cd-ef" becomes "00:1A:79:AB:CD:EF", which is what validation and
    // storage both use.
    val normalizedMac = normalizeMac(mac)
    val macValid = normalizedMac.matches(MAC_REGEX)
    // Xtream needs a non-blank username and a non-empty password (the password is not trimmed, so
    // spaces count), M3U needs only the URL, and Stalker needs a MAC matching MAC_REGEX.
    val isValid = trimmedUrl.isNotEmpty() && when (kind) {
        SourceKind.XTREAM -> username.isNotBlank() && password.isNotEmpty()
        SourceKind.M3U -> true
        SourceKind.STALKER -> macValid
    }

    // The content applies its own IME padding, so the Scaffold adds no insets.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AddSourceTitle(isEditing) },
                navigationIcon = { BackNavigationIcon(onClose) },
            )
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Protocols as chips.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per enum entry, in declaration order; switching kind also drops any
                // stale failure message.
                SourceKind.entries.forEach { option ->
                    FilterChip(
                        selected = kind == option,
                        onClick = {
                            kind = option
                            failure = null
                        },
                        label = { SourceKindLabel(option) },
                        leadingIcon = { SourceKindIcon(option) },
                    )
                }
            }

            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { NameLabel() },
                singleLine = true,
            )
            OutlinedTextField(
                value = url,
                onValueChange = {
                    url = it
                    // Auto-fill from a pasted Xtream "get.php?..." link.
                    val parsed = it.trim().toHttpUrlOrNull()
                    val fromUser = parsed?.queryParameter("username")
                    val fromPass = parsed?.queryParameter("password")
                    if (parsed != null && fromUser != null && fromPass != null) {
                        kind = SourceKind.XTREAM
                        username = fromUser
                        password = fromPass
                        url = buildString {
                            append(parsed.scheme).append("://").append(parsed.host)
                            if (parsed.port != HttpUrl.defaultPort(parsed.scheme)) {
                                append(':').append(parsed.port)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { UrlLabel() },
                placeholder = { UrlPlaceholder(kind) },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                ),
                singleLine = true,
            )
            // Only the active kind's fields are shown, but hidden fields keep their state;
            // makeSource blanks username and MAC for other kinds, and the password is sent only
            // for Xtream.
            when (kind) {
                SourceKind.XTREAM -> {
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { UsernameLabel() },
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { PasswordLabel() },
                        trailingIcon = { PasswordToggle(showPassword) { showPassword = it } },
                        visualTransformation = if (showPassword) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    Hint(
                        tr("Astuce : collez directement votre lien get.php, les identifiants seront remplis automatiquement."),
                    )
                }
                SourceKind.STALKER -> {
                    OutlinedTextField(
                        value = mac,
                        onValueChange = { mac = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                        label = { MacLabel() },
                        isError = mac.length >= 17 && !macValid,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrectEnabled = false,
                        ),
                        singleLine = true,
                    )
                    Hint(tr("L'adresse MAC enregistrée chez votre fournisseur, au format 00:1A:79:XX:XX:XX."))
                }
                SourceKind.M3U -> {
                    Hint(
                        tr("Compatible M3U, M3U8 et listes étendues #EXTINF avec logos et groupes."),
                    )
                }
            }

            // Shown only while failure is non-null. The callback stores the source through save
            // without a new check and with no account info.
            failure?.let { message ->
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    FailureMessage(message, isEditing) {
                        save(
                            isEditing, onClose, trimmedUrl, editing, normalizedMac,
                            kind, name, username, password,
                        )
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            Button(
                onClick = {
                    testing = true
                    failure = null
                    scope.launch {
                        // Only Xtream sends a password; other kinds pass null.
                        val pass = if (kind == SourceKind.XTREAM) password else null
                        when (
                            val result = LibraryStore.addWithAccount(
                                makeSource(trimmedUrl, editing, normalizedMac, kind, name, username),
                                pass,
                            )
                        ) {
                            is AddResult.Added -> save(
                                isEditing, onClose, trimmedUrl, editing, normalizedMac,
                                kind, name, username, password,
                                account = result.account,
                            )
                            is AddResult.Rejected -> failure = result.message
                        }
                        // Reset after either outcome; on Added, onClose has already been called by
                        // save.
                        testing = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = isValid && !testing,
            ) {
                ButtonContent(isEditing, testing)
            }
        }
    }
}

/**
 * Builds the source from the form values, shared by the check and by save so both see the same
 * object. When editing, it copies editing, so fields not set here keep their stored values; a
 * blank name falls back to kind.title.
 */
private fun makeSource(
    trimmedUrl: String,
    editing: PlaylistSource?,
    normalizedMac: String,
    kind: SourceKind,
    name: String,
    username: String,
): PlaylistSource {
    var finalUrl = trimmedUrl
    // M3U keeps the full link; other protocols store a normalized base URL.
    if (kind == SourceKind.M3U) {
        if (!finalUrl.contains("://")) {
            finalUrl = "http://$finalUrl"
        }
    } else {
        finalUrl = Http.normalizedBase(finalUrl)
    }
    // For a new source the empty name and url are placeholders that the copy below overwrites;
    // unlisted fields take PlaylistSource's defaults.
    val source = editing ?: PlaylistSource(name = "", kind = kind, url = "")
    return source.copy(
        name = name.trim().ifEmpty { kind.title },
        kind = kind,
        url = finalUrl,
        username = if (kind == SourceKind.XTREAM) username.trim() else "",
        macAddress = if (kind == SourceKind.STALKER) normalizedMac else "",
    )
}

/**
 * Six colon-separated pairs of uppercase hex digits, anchored at both ends; lowercase digits would
 * not match, which is why normalizeMac uppercases first.
 */
private val MAC_REGEX =
    Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

// Stores the source with its password, then closes the screen.
private fun save(
    isEditing: Boolean,
    onClose: () -> Unit,
    trimmedUrl: String,
    editing: PlaylistSource?,
    normalizedMac: String,
    kind: SourceKind,
    name: String,
    username: String,
    password: String,
    account: AccountInfo? = null,
) {
    // The source is rebuilt from the same inputs the check used, so the stored source matches the
    // tested one.
    val source = makeSource(trimmedUrl, editing, normalizedMac, kind, name, username)
    val pass = if (kind == SourceKind.XTREAM) password else null
    // Edits go through update and new sources through add; on the retry path account is null.
    if (isEditing) LibraryStore.update(source, pass, account) else LibraryStore.add(source, pass, account)
    onClose()
}

@Composable
private fun Hint(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Uppercases the input, keeps only 0-9 and A-F, and regroups exactly 12 such digits into
 * colon-separated pairs; "001a79aabbcc" gives "00:1A:79:AA:BB:CC". Any other count returns the
 * trimmed uppercase input, so the default "00:1A:79:" (six digits) stays as is and fails
 * MAC_REGEX.
 */
fun normalizeMac(raw: String): String {
    val hex = raw.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }
    if (hex.length != 12) return raw.uppercase().trim()
    return hex.chunked(2).joinToString(":")
}
