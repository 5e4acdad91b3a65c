/*
 * Draws a connection-failure banner: a warning icon beside a translated bold heading, then the
 * caller's error text, then an outlined button. The button only forwards to onSave, and its label
 * comes from AddSourceScreenButtonContent according to isEditing.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garsanix.talrefen.i18n.tr

/**
 * Bannière d'échec de connexion : affiche le message d'erreur reçu et un
 * bouton qui relance l'enregistrement de la source.
 */
@Composable
fun FailureMessage(
    message: String,
    isEditing: Boolean,
    onSave: () -> Unit,
) {
    // The 8dp spacing applies between the three stacked children: the heading row, the message and
    // the button.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription has accessibility services skip the icon, so the heading
            // text alone carries the meaning.
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                tr("Connexion échouée"),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
        // Unlike the heading, the message is shown exactly as received, with no tr translation.
        Text(message, color = MaterialTheme.colorScheme.onErrorContainer)
        OutlinedButton(
            onClick = onSave,
        ) {
            // This is the only use of isEditing in this composable.
            AddSourceScreenButtonContent(isEditing)
        }
    }
}
