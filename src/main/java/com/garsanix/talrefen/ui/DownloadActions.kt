/*
 * Routes download commands from the UI to DownloadStore. Starting and resuming first ask for the
 * notification permission, then run in the given coroutine scope, while pausing and deleting call
 * the store directly. Starting a download always ends in a toast, either with the text the store
 * returns or throws, or with a launch confirmation.
 */
package com.garsanix.talrefen.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.sourceId
import com.garsanix.talrefen.data.title
import com.garsanix.talrefen.download.DownloadRecord
import com.garsanix.talrefen.download.DownloadStore
import com.garsanix.talrefen.i18n.tr
import com.garsanix.talrefen.playContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Actions de téléchargement centralisées : lance, met en pause, reprend, supprime. */
class DownloadActions(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    fun download(playable: Playable) {
        askNotificationPermission()
        scope.launch {
            // Affiche le motif de l'échec, sinon confirme le lancement.
            val message = try {
                // The provider for the item's source is passed along with the item, and a non-null
                // result is treated as the message to show.
                DownloadStore.enqueue(context, playable, LibraryStore.provider(playable.sourceId))
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                e.message ?: tr("Erreur inconnue")
            }
            if (message != null) {
                android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
            } else {
                android.widget.Toast.makeText(
                    context,
                    tr("Téléchargement lancé : %@", playable.title),
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    fun pause(id: String) = DownloadStore.pause(id)

    fun resume(id: String) {
        askNotificationPermission()
        scope.launch { DownloadStore.resume(context, id) }
    }

    fun delete(id: String) = DownloadStore.delete(id)

    fun play(record: DownloadRecord) = playContent(context, record.playable)

    /** Demande la permission de notifications (Android 13+). */
    private fun askNotificationPermission() {
        // Without an Activity no permission prompt can be shown, so the request is skipped and the
        // download still goes ahead.
        val activity = context as? android.app.Activity ?: return
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                activity, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The prompt's answer is not awaited here, so the download or resume starts whether or
            // not the permission is granted.
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4211
            )
        }
    }
}
