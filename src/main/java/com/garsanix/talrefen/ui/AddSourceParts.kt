/*
 * Provides the texts, icons and small button contents of the screen that adds or edits a source.
 * Each is chosen by the source kind or by whether an existing source is being edited.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsanix.talrefen.data.SourceKind
import com.garsanix.talrefen.i18n.tr

// Labels and small parts of the Add screen.

@Composable
fun AddSourceTitle(isEditing: Boolean) = Text(if (isEditing) tr("Modifier la source") else tr("Ajouter une source"))

@Composable
fun SourceKindLabel(kind: SourceKind) = Text(kind.shortTitle)

@Composable
fun SourceKindIcon(kind: SourceKind) = Icon(
    when (kind) {
        // The when has no else branch, so each new SourceKind must get an icon here.
        SourceKind.XTREAM -> Icons.Filled.Dns
        SourceKind.M3U -> Icons.AutoMirrored.Filled.List
        SourceKind.STALKER -> Icons.Filled.Router
    },
    contentDescription = null,
    modifier = Modifier.size(18.dp),
)

@Composable
fun NameLabel() = Text(tr("Nom (facultatif)"))

@Composable
fun UrlLabel() = Text(tr("Adresse"))

@Composable
fun UrlPlaceholder(kind: SourceKind) = Text(
    when (kind) {
        // Example addresses that serve only as hints, one per kind, and are never used as values.
        SourceKind.XTREAM -> "http://serveur.tv:8080"
        SourceKind.M3U -> "http://serveur.tv/playlist.m3u"
        SourceKind.STALKER -> "http://portail.tv/stalker_portal/c/"
    },
)

@Composable
fun UsernameLabel() = Text(tr("Nom d'utilisateur"))

@Composable
fun PasswordLabel() = Text(tr("Mot de passe"))

@Composable
fun PasswordToggle(visible: Boolean, onToggle: (Boolean) -> Unit) {
    // The toggle keeps no state: it passes the inverse of visible, and the caller must feed the
    // new value back.
    IconButton(onClick = { onToggle(!visible) }) {
        // The icon and description show what a tap would do, so while visible it shows the crossed
        // eye and the hide label.
        Icon(
            if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible) tr("Masquer le mot de passe") else tr("Afficher le mot de passe"),
        )
    }
}

@Composable
fun MacLabel() = Text(tr("Adresse MAC"))

/** Main button: a spinner while the source is tested. */
@Composable
fun ButtonContent(isEditing: Boolean, testing: Boolean) {
    // While testing, a spinner, a gap and the checking label are placed into the caller's layout
    // in place of the add or save text.
    if (testing) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(tr("Vérification…"))
    } else {
        Text(if (isEditing) tr("Enregistrer") else tr("Ajouter"))
    }
}

/** The failure banner's button: keep the source although the test failed. */
@Composable
fun AddSourceScreenButtonContent(isEditing: Boolean) =
    Text(if (isEditing) tr("Enregistrer quand même") else tr("Ajouter quand même"))
