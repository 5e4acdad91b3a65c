/*
 * Downloads movies and episodes into app storage and tracks them as records in a StateFlow, with a
 * JSON copy in SharedPreferences. A record moves QUEUED → DOWNLOADING → COMPLETED or FAILED, and
 * the user can set it to PAUSED. startPending is the single gate: it starts queued records, or
 * sends running ones back to the queue while Wi-Fi-only mode is blocked. The calls map ties each
 * running id to its OkHttp Call, and a transfer changes its record only while its own Call is
 * still the one registered there. init must run before any other member, because prefs and app are
 * lateinit.
 */
package com.garsanix.talrefen.download

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.Http
import com.garsanix.talrefen.data.IptvException
import com.garsanix.talrefen.data.IptvProvider
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.id
import com.garsanix.talrefen.data.title
import com.garsanix.talrefen.i18n.tr
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Request

/**
 * Téléchargements hors ligne : enregistrements persistés en JSON dans SharedPreferences,
 * transferts dans le scope du magasin sur [Http.client], fichiers dans filesDir/downloads.
 * L'id d'un enregistrement est celui de son Playable.
 */
object DownloadStore {
    /**
     * Holds the JSON list of every record; init reads it and save rewrites it after each edit.
     */
    private const val KEY_RECORDS = "downloads.records.v1"
    private const val KEY_WIFI = "downloads.wifiOnly"
    private const val CHANNEL = "downloads"
    /**
     * One shared notification covers all running downloads; notice posts and cancels it under this
     * id.
     */
    private const val NOTICE_ID = 4212

    /**
     * ignoreUnknownKeys lets stored records with extra fields still decode; encodeDefaults writes
     * fields that keep their default values too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and the other
     * transfers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Requête en cours par id ; l'annuler interrompt la lecture bloquante du transfert. */
    private val calls = ConcurrentHashMap<String, Call>()
    /**
     * Time of the last notification pass, used to throttle unforced updates; skipped passes leave
     * it unchanged.
     */
    private var lastNotice = 0L

    private val _records = MutableStateFlow<List<DownloadRecord>>(emptyList())
    val records: StateFlow<List<DownloadRecord>> = _records.asStateFlow()
    private val _wifiOnly = MutableStateFlow(false)
    val wifiOnly: StateFlow<Boolean> = _wifiOnly.asStateFlow()
    /** Message affiché au-dessus de la liste quand les téléchargements attendent le Wi-Fi. */
    private val _waiting = MutableStateFlow<String?>(null)
    val waiting: StateFlow<String?> = _waiting.asStateFlow()

    /** Restaure les enregistrements (un transfert interrompu repart), suit le réseau. */
    fun init(context: Context) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("iptv.downloads", Context.MODE_PRIVATE)
        // The map lives in the object, so calls left from an earlier init are cancelled before it
        // is cleared.
        calls.values.forEach { it.cancel() }
        calls.clear()
        // A record that was DOWNLOADING when the process stopped comes back as QUEUED, so
        // startPending restarts it and start resumes from the partial file. Unreadable JSON gives
        // an empty list.
        _records.value = prefs.getString(KEY_RECORDS, null)
            ?.let { runCatching { json.decodeFromString<List<DownloadRecord>>(it) }.getOrNull() }
            ?.map { if (it.state == DownloadState.DOWNLOADING) it.copy(state = DownloadState.QUEUED) else it }
            ?: emptyList()
        _wifiOnly.value = prefs.getBoolean(KEY_WIFI, false)
        NotificationManagerCompat.from(app).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(tr("Téléchargements")).build()
        )
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // onCapabilitiesChanged passes whether the new default network is Wi-Fi; onLost passes
        // false, which blocks transfers only when Wi-Fi-only mode is on.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                startPending(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            override fun onLost(network: Network) = startPending(false)
        })
        // The first pass checks the current active network through onWifi.
        startPending()
    }

    /** Fichier local d'un enregistrement (le lecteur lit celui d'un enregistrement COMPLETED). */
    private fun file(record: DownloadRecord) = File(File(app.filesDir, "downloads"), record.fileName ?: record.id)

    /** Films et épisodes seulement. */
    fun canDownload(playable: Playable): Boolean = when (playable) {
        is Playable.Item -> playable.item.type == ContentType.MOVIE
        is Playable.Ep -> true
    }

    /** Ajoute et lance un téléchargement ; renvoie le motif d'un refus, sinon null. */
    suspend fun enqueue(context: Context, playable: Playable, provider: IptvProvider): String? {
        if (!canDownload(playable)) return tr("Ce contenu ne peut pas être téléchargé.")
        // Duplicates are matched by id, and a record's id is its playable's id.
        if (_records.value.any { it.id == playable.id }) return tr("Déjà dans les téléchargements.")
        val url = provider.streamUrls(playable).firstOrNull() ?: return tr("Aucun lien de lecture n'a été fourni pour ce contenu.")
        val ext = when (playable) {
            is Playable.Item -> playable.item.containerExtension
            is Playable.Ep -> playable.episode.containerExtension
        } ?: "mp4"
        // Each character outside A-Za-z0-9._- becomes '_'; for example, id "ep:12/3" gives
        // "ep_12_3.mp4".
        val name = playable.id.replace(Regex("[^A-Za-z0-9._-]"), "_") + "." + ext
        val record = DownloadRecord(playable, url = url, headers = provider.playbackHeaders, fileName = name)
        // start resumes from any existing file's length, so a leftover file with this name is
        // removed first.
        file(record).delete()
        _records.update { it + record }
        save()
        startPending()
        return null
    }

    /** Arrête le transfert et garde le fichier partiel. */
    fun pause(id: String) {
        // Only DOWNLOADING or QUEUED records become PAUSED. Pausing a queued record keeps start
        // from picking it up. Removing the call afterwards makes the transfer loop stop and skip
        // its final edit.
        edit(id) { if (it.state == DownloadState.DOWNLOADING || it.state == DownloadState.QUEUED) it.copy(state = DownloadState.PAUSED) else it }
        calls.remove(id)?.cancel()
        notice(true)
    }

    /** Reprend depuis les octets déjà reçus (requête Range). */
    suspend fun resume(context: Context, id: String) {
        // Only PAUSED or FAILED records go back to QUEUED, with the error cleared. startPending
        // then starts them unless they are blocked, and start appends to the partial file.
        edit(id) { if (it.state == DownloadState.PAUSED || it.state == DownloadState.FAILED) it.copy(state = DownloadState.QUEUED, error = null) else it }
        startPending()
    }

    /** Arrête le transfert, retire l'enregistrement et son fichier. */
    fun delete(id: String) {
        // The record is removed before the call is cancelled, so the ending transfer finds nothing
        // to edit.
        val record = _records.value.firstOrNull { it.id == id } ?: return
        _records.update { list -> list.filter { it.id != id } }
        save()
        calls.remove(id)?.cancel()
        file(record).delete()
        notice(true)
    }

    /**
     * The setting is stored first, then startPending applies it at once to queued and running
     * records.
     */
    fun setWifiOnly(value: Boolean) {
        prefs.edit().putBoolean(KEY_WIFI, value).apply()
        _wifiOnly.value = value
        startPending()
    }

    private fun onWifi(): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If there is no active network or it has no capabilities, this gives false.
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** Lance les téléchargements en file, ou les fait attendre le Wi-Fi (les transferts en cours y retournent). */
    private fun startPending(wifi: Boolean = onWifi()) {
        // Transfers are blocked only when Wi-Fi-only mode is on and the network is not Wi-Fi.
        val blocked = _wifiOnly.value && !wifi
        _waiting.value = if (blocked) tr("Les téléchargements attendent une connexion Wi-Fi") else null
        for (record in _records.value) {
            // A running transfer returns to QUEUED and its call is cancelled. The partial file
            // stays, so a later start resumes it with Range.
            if (blocked && record.state == DownloadState.DOWNLOADING) {
                edit(record.id) { if (it.state == DownloadState.DOWNLOADING) it.copy(state = DownloadState.QUEUED) else it }
                calls.remove(record.id)?.cancel()
            } else if (!blocked && record.state == DownloadState.QUEUED) start(record.id)
        }
        notice(true)
    }

    /** Passe l'enregistrement de QUEUED à DOWNLOADING, puis transfère dans le scope du magasin. */
    private fun start(id: String) {
        // getAndUpdate returns the list as it was before the change. The transfer launches only if
        // the record was QUEUED in that list, so two concurrent starts for one id launch once.
        val before = _records.getAndUpdate { list ->
            list.map { if (it.id == id && it.state == DownloadState.QUEUED) it.copy(state = DownloadState.DOWNLOADING, error = null) else it }
        }
        val record = before.firstOrNull { it.id == id && it.state == DownloadState.QUEUED } ?: return
        save()
        scope.launch {
            val file = file(record)
            // The resume offset is the length of the partial file; for example, 1000 bytes on disk
            // sends "Range: bytes=1000-".
            val from = if (file.exists()) file.length() else 0L
            val call = Http.client.newCall(Request.Builder().url(record.url ?: "").apply {
                record.headers.forEach { (k, v) -> header(k, v) }
                if (from > 0) header("Range", "bytes=$from-")
            }.build())
            try {
                // The call is registered before execute so that pause, delete and startPending can
                // cancel it; cancelling makes the blocking execute or read throw.
                calls[id] = call
                // Déjà mis en pause ou supprimé avant l'enregistrement de la requête.
                if (state(id) != DownloadState.DOWNLOADING) return@launch
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IptvException(tr("Le serveur a répondu avec l'erreur %@.", response.code))
                    // Un serveur qui ignore Range répond 200 : on repart de zéro.
                    var received = if (response.code == 206) from else 0L
                    val body = response.body ?: throw IptvException(tr("Le téléchargement a échoué."))
                    // expected = offset + body length. For example, a 206 reply from 1000 with
                    // 4000 bytes gives 5000. An unknown length gives 0, which shows as
                    // indeterminate progress.
                    val expected = if (body.contentLength() >= 0) received + body.contentLength() else 0L
                    progress(id, received, expected)
                    file.parentFile?.mkdirs()
                    // The file is appended to only after a 206; after a 200, received is 0 and the
                    // file is overwritten.
                    FileOutputStream(file, received > 0).use { out ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                // The loop stops at end of stream, or as soon as this call is no
                                // longer the registered one (paused, deleted or requeued).
                                if (n < 0 || calls[id] !== call) break
                                out.write(buffer, 0, n)
                                received += n
                                progress(id, received, expected)
                            }
                        }
                    }
                    // maxOf covers an unknown length: when expected is 0, the stored total becomes
                    // the bytes received.
                    if (calls[id] === call) edit(id) {
                        if (it.state == DownloadState.DOWNLOADING) it.copy(state = DownloadState.COMPLETED, received = received, expected = maxOf(expected, received)) else it
                    }
                }
            } catch (e: Exception) {
                // Une requête annulée (pause, suppression, attente du Wi-Fi) n'est pas un échec.
                if (calls[id] === call) edit(id) {
                    // A cancelled call has already been removed from calls, so its exception never
                    // marks the record FAILED.
                    if (it.state == DownloadState.DOWNLOADING) it.copy(state = DownloadState.FAILED, error = e.message ?: tr("Le téléchargement a échoué.")) else it
                }
            } finally {
                // The two-argument remove drops the entry only if it still maps to this call, so a
                // newer transfer for the same id stays registered.
                calls.remove(id, call)
                notice(true)
            }
        }
    }

    /**
     * Gives null once the record has been deleted.
     */
    private fun state(id: String) = _records.value.firstOrNull { it.id == id }?.state

    private fun progress(id: String, received: Long, expected: Long) {
        // Progress updates the flow but is not saved; the stored byte counts change only through
        // edit.
        _records.update { list -> list.map { if (it.id == id && it.state == DownloadState.DOWNLOADING) it.copy(received = received, expected = expected) else it } }
        notice(false)
    }

    /**
     * Applies the change to the matching record, then persists the whole list.
     */
    private fun edit(id: String, change: (DownloadRecord) -> DownloadRecord) {
        _records.update { list -> list.map { if (it.id == id) change(it) else it } }
        save()
    }

    private fun save() = prefs.edit().putString(KEY_RECORDS, json.encodeToString(_records.value)).apply()

    /** Notification de progression tant que des téléchargements tournent (au plus une mise à jour par seconde). */
    private fun notice(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // An unforced update within 1000 ms of the previous pass is skipped.
        if (!force && now - lastNotice < 1000) return
        lastNotice = now
        val manager = NotificationManagerCompat.from(app)
        val running = _records.value.filter { it.state == DownloadState.DOWNLOADING }
        // The notification is removed when nothing is running or notifications are disabled.
        if (running.isEmpty() || !manager.areNotificationsEnabled()) return manager.cancel(NOTICE_ID)
        val received = running.sumOf { it.received }
        val expected = running.sumOf { it.expected }
        // Progress sums all running records. For example, 30 MB of 120 MB shows 25 %. A record
        // with unknown size adds 0 to the expected total.
        manager.notify(NOTICE_ID, NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(tr("Téléchargements"))
            .setContentText(if (running.size == 1) running[0].playable.title else tr("%@ en cours", running.size))
            .setProgress(100, if (expected > 0) (received * 100 / expected).toInt() else 0, expected == 0L)
            .setOngoing(true).setOnlyAlertOnce(true).build())
    }
}
