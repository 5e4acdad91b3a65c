package com.garsanix.talrefen.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.AutoRefreshInterval
import com.garsanix.talrefen.i18n.tr
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Magasin central de l'app, partagé partout via l'objet unique [LibraryStore].
 *
 * ## Concepts clés
 * - **Source** ([PlaylistSource]) : une playlist ou un serveur IPTV enregistré par l'utilisateur
 *   (URL M3U ou compte Xtream). Plusieurs sources peuvent coexister.
 * - **Source active** ([activeSourceId]) : la source actuellement sélectionnée.
 * - **Provider** ([providers]) : l'objet qui sait interroger le serveur de chaque source
 *   (Xtream ou M3U). Créé à la demande, mis en cache, supprimé si l'utilisateur l'édite.
 * - **Synchronisation** ([sync]) : réauthentification et lecture des comptages du serveur.
 *   Chaque synchro réussie incrémente [catalogVersion].
 *
 * Les sources, favoris, récents, temps de visionnage et préférences de catégorie
 * sont sérialisés en JSON dans SharedPreferences.
 */
object LibraryStore {

    private const val KEY_SOURCES = "iptv.sources.v1"
    private const val KEY_ACTIVE = "iptv.activeSource"
    private const val KEY_FAVORITES = "iptv.favorites.v1"
    private const val KEY_RECENTS = "iptv.recents.v1"
    private const val KEY_WATCH = "iptv.watchSeconds.v1"
    private const val KEY_CATEGORY_PREFS = "iptv.categoryPrefs.v1"
    private const val KEY_EXPIRY_FIX = "iptv.migration.expiryFix"

    /** Décodeur JSON tolérant : ignore les champs inconnus et écrit toujours les valeurs par défaut. */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private lateinit var prefs: SharedPreferences
    /**
     * With SupervisorJob, one failed child coroutine does not cancel the other syncs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Providers are cached by source id; an edited source rebuilds on next access.
    private val providers = ConcurrentHashMap<String, IptvProvider>()

    // ── États observables (chaque changement rafraîchit automatiquement l'écran) ──────────────
    private val _sources = MutableStateFlow<List<PlaylistSource>>(emptyList())
    val sources: StateFlow<List<PlaylistSource>> = _sources.asStateFlow()

    private val _activeSourceId = MutableStateFlow<String?>(null)
    val activeSourceId: StateFlow<String?> = _activeSourceId.asStateFlow()

    private val _favorites = MutableStateFlow<List<MediaItem>>(emptyList())
    val favorites: StateFlow<List<MediaItem>> = _favorites.asStateFlow()

    private val _recents = MutableStateFlow<List<Playable>>(emptyList())
    val recents: StateFlow<List<Playable>> = _recents.asStateFlow()

    private val _watchSeconds = MutableStateFlow<Map<String, Double>>(emptyMap())
    val watchSeconds: StateFlow<Map<String, Double>> = _watchSeconds.asStateFlow()

    /** Sources currently being synchronised. */
    private val _syncing = MutableStateFlow<Set<String>>(emptySet())
    val syncing: StateFlow<Set<String>> = _syncing.asStateFlow()

    /** Last sync error message per source, if any. */
    private val _syncErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val syncErrors: StateFlow<Map<String, String>> = _syncErrors.asStateFlow()

    /** Monotonic counter per source — increments after each successful sync. */
    private val _catalogVersion = MutableStateFlow<Map<String, Int>>(emptyMap())
    val catalogVersion: StateFlow<Map<String, Int>> = _catalogVersion.asStateFlow()

    private val _categoryPrefs = MutableStateFlow<Map<String, CategoryPreferences>>(emptyMap())
    val categoryPrefs: StateFlow<Map<String, CategoryPreferences>> = _categoryPrefs.asStateFlow()

    // ── Cycle de vie et accès aux sources ────────────────────────────────────────────────────

    /**
     * Charge les données sauvegardées dans SharedPreferences au lancement de l'app, puis lance
     * une fois la correction des dates d'expiration (une seule fois, puis on coche la case).
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("iptv.library", Context.MODE_PRIVATE)
        _sources.value = decode(KEY_SOURCES) ?: emptyList()
        val stored = prefs.getString(KEY_ACTIVE, null)
        // A stored id that no longer matches a source falls back to the first source, or to null
        // when there are none.
        _activeSourceId.value = stored
            ?.takeIf { id -> _sources.value.any { it.id == id } }
            ?: _sources.value.firstOrNull()?.id
        _favorites.value = decode(KEY_FAVORITES) ?: emptyList()
        _recents.value = decode(KEY_RECENTS) ?: emptyList()
        _watchSeconds.value = decode(KEY_WATCH) ?: emptyMap()
        _categoryPrefs.value = decode(KEY_CATEGORY_PREFS) ?: emptyMap()
        // One-time refresh so the expiry refactor also fills account info on existing sources.
        if (!prefs.getBoolean(KEY_EXPIRY_FIX, false)) {
            // The flag is written before the syncs are launched, so this pass runs once even if
            // those syncs fail; failures only land in _syncErrors.
            prefs.edit().putBoolean(KEY_EXPIRY_FIX, true).apply()
            for (source in _sources.value) sync(source.id)
        }
    }

    /** Returns the active source, falling back gracefully if the stored id is stale. */
    fun activeSource(sources: List<PlaylistSource>, activeId: String?): PlaylistSource? =
        sources.firstOrNull { it.id == activeId } ?: sources.firstOrNull()

    /** Retourne le provider de cette source, en le créant s'il n'existe pas encore
     *  (le provider sait interroger le serveur de la source). */
    fun provider(sourceId: String): IptvProvider {
        // A cached provider is reused as is until update, sync or remove removes it.
        providers[sourceId]?.let { return it }
        val source = _sources.value.firstOrNull { it.id == sourceId }
            ?: throw IptvException(tr("Cette source n'existe plus."))
        val created = ProviderFactory.make(source, CredentialVault.password(source.id))
        providers[sourceId] = created
        return created
    }

    // ── Gestion des sources (ajout, modification, suppression, synchronisation) ──────────────

    /** Test a credential set / URL without persisting anything. */
    suspend fun testConnection(source: PlaylistSource, password: String?): AccountInfo =
        ProviderFactory.make(source, password).authenticate()

    /** Tests [source] as the Add screen sends it: the account on success, the reason otherwise. */
    suspend fun addWithAccount(source: PlaylistSource, password: String?): AddResult = try {
        AddResult.Added(testConnection(source, password))
    } catch (e: IptvException) {
        AddResult.Rejected(e.message ?: tr("Erreur inconnue"))
    }

    /** Add a freshly-authenticated source and switch to it. Caller passes the
     *  account info they got from [testConnection] so we can refresh the
     *  expiry timestamp on the source in one shot. */
    fun add(source: PlaylistSource, password: String?, account: AccountInfo?) {
        // Only a non-null expiry from the account replaces the one on the source.
        val merged = if (account?.expiresAt != null) source.copy(expiresAt = account.expiresAt) else source
        // Only Xtream sources with a password write to the vault; M3U sources store nothing.
        if (merged.kind == SourceKind.XTREAM && password != null) {
            CredentialVault.savePassword(password, merged.id)
        }
        // The source must be in _sources before sync, because provider() looks it up by id and
        // throws if it is missing.
        _sources.update { it + merged }
        activate(merged)
        persistSources()
        sync(merged.id)
    }

    /** Update an existing source (URL/name/credentials). Takes the same
     *  account info as [add]. */
    fun update(source: PlaylistSource, password: String?, account: AccountInfo?) {
        // Unknown ids are ignored; update never adds a source.
        if (_sources.value.none { it.id == source.id }) return
        val merged = if (account?.expiresAt != null) source.copy(expiresAt = account.expiresAt) else source
        if (merged.kind == SourceKind.XTREAM) {
            // A null or empty password keeps the stored one. Any other kind deletes the stored
            // password, including one left from an Xtream setup.
            if (!password.isNullOrEmpty()) CredentialVault.savePassword(password, merged.id)
        } else {
            CredentialVault.deletePassword(merged.id)
        }
        _sources.update { list -> list.map { if (it.id == merged.id) merged else it } }
        // The cached provider still holds the old URL and credentials.
        providers.remove(merged.id)
        _syncErrors.update { it - merged.id }
        persistSources()
        sync(merged.id)
    }

    fun source(id: String): PlaylistSource? = _sources.value.firstOrNull { it.id == id }

    /** Fire-and-forget background refresh of every source whose last sync is older
     *  than [interval]. No-op when the interval has no duration. */
    fun autoRefresh(interval: AutoRefreshInterval) {
        // A null duration turns auto refresh off.
        val window = interval.millis ?: return
        val now = System.currentTimeMillis()
        for (source in _sources.value) {
            // For example, with a one-hour window, a source last synced two hours ago is
            // refreshed.
            val ageMs = now - source.lastSync
            if (ageMs > window) sync(source.id)
        }
    }

    /** Forces a fresh sync of every configured source regardless of when they
     *  were last synced. */
    fun refreshAll() {
        for (source in _sources.value) sync(source.id)
    }

    fun remove(source: PlaylistSource) {
        _sources.update { list -> list.filterNot { it.id == source.id } }
        providers.remove(source.id)
        _syncErrors.update { it - source.id }
        CredentialVault.deletePassword(source.id)
        // Drop anything from the removed source so library consistency is kept.
        _favorites.update { list -> list.filterNot { it.sourceId == source.id } }
        _recents.update { list -> list.filterNot { it.sourceId == source.id } }
        // When the active source is removed, the first remaining source becomes active, or none if
        // the list is empty.
        if (_activeSourceId.value == source.id) {
            _activeSourceId.value = _sources.value.firstOrNull()?.id
            prefs.edit().putString(KEY_ACTIVE, _activeSourceId.value).apply()
        }
        persistSources()
        encode(KEY_FAVORITES, _favorites.value)
        encode(KEY_RECENTS, _recents.value)
    }

    fun activate(source: PlaylistSource) {
        _activeSourceId.value = source.id
        prefs.edit().putString(KEY_ACTIVE, source.id).apply()
    }

    /** Adds a public demo catalogue and activates it. */
    fun loadDemoSource() {
        add(
            PlaylistSource(
                name = "Chaînes gratuites FR",
                kind = SourceKind.M3U,
                url = "https://iptv-org.github.io/iptv/countries/fr.m3u",
            ),
            password = null,
            account = null,
        )
    }

    /** Réauthentifie la source et relit ses comptages (direct, films, séries) en arrière-plan.
     *  Ignoré si une synchronisation de cette source est déjà en cours. */
    fun sync(sourceId: String) {
        // On the main thread, Main.immediate runs the launched block up to its first suspension
        // before launch returns, so the id is already in _syncing when a second call makes this
        // check.
        if (_syncing.value.contains(sourceId)) return
        scope.launch {
            _syncing.update { it + sourceId }
            // Create a brand-new provider so edited password/URL are honoured.
            providers.remove(sourceId)
            try {
                val client = provider(sourceId)
                // Re-authenticate every sync so the expiry date stays fresh.
                val account = client.authenticate()
                // Fetch the content counts; a failure here falls back to default
                // counts instead of failing the whole sync.
                val counts = try {
                    client.counts()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // The sync still succeeds here, and these default counts overwrite the
                    // source's previous counts.
                    ContentCounts()
                }
                // Unlike add and update, this always writes account.expiresAt, even when it is
                // null.
                _sources.update { list ->
                    list.map { source ->
                        if (source.id != sourceId) source
                        else source.copy(
                            channelCount = counts.live,
                            movieCount = counts.movies,
                            seriesCount = counts.series,
                            expiresAt = account.expiresAt,
                            lastSync = System.currentTimeMillis(),
                        )
                    }
                }
                _syncErrors.update { it - sourceId }
                // Bump the catalogue version so loaders keyed on it reload.
                _catalogVersion.update {
                    // A source with no entry goes to 1, then 2, 3 and so on for each later
                    // successful sync.
                    it + (sourceId to ((it[sourceId] ?: 0) + 1))
                }
                persistSources()
            } catch (e: CancellationException) {
                // Cancellation is not recorded in _syncErrors.
                throw e
            } catch (e: Exception) {
                // Keep the prior lastSync and record the error message.
                _syncErrors.update { it + (sourceId to (e.message ?: tr("Erreur inconnue"))) }
            } finally {
                // Always runs, so a failed or cancelled sync never leaves the id blocking later
                // syncs.
                _syncing.update { it - sourceId }
            }
        }
    }

    // ── Historique et temps de visionnage ────────────────────────────────────────────────────

    /**
     * Note qu'on vient de regarder [playable] (en tête de liste, dédoublonné, max 30 entrées).
     */
    fun recordPlay(playable: Playable) {
        // Recents [A, B, C] after playing B become [B, A, C]. The list is capped at 30 entries.
        _recents.update { list -> (listOf(playable) + list.filterNot { it.id == playable.id }).take(30) }
        encode(KEY_RECENTS, _recents.value)
    }

    fun addWatchTime(seconds: Double) {
        val today = dayKey(Date())
        val keep = HashSet<String>()
        // This keeps today plus the 13 previous days. Older day keys are dropped only when this
        // runs.
        for (i in 0 until 14) keep.add(dayKey(daysAgo(i)))
        _watchSeconds.update { current ->
            val updated = current.toMutableMap()
            updated[today] = (updated[today] ?: 0.0) + seconds
            updated.filterKeys { it in keep }
        }
        encode(KEY_WATCH, _watchSeconds.value)
    }

    /**
     * Builds the last 7 days (oldest first) of watch activity, expressed in hours, using the
     * locale-correct abbreviated weekday name.
     */
    fun weekStats(watch: Map<String, Double>): List<Pair<String, Double>> {
        val formatter = SimpleDateFormat("EEE", AppSettings.locale)
        // Six days ago comes first and today comes last.
        return (6 downTo 0).map { back ->
            val date = daysAgo(back)
            // Some locales end abbreviated weekdays with a dot, so "lun." becomes "Lun".
            val raw = formatter.format(date).trimEnd('.')
            val label = raw.replaceFirstChar { it.uppercase(Locale.ROOT) }
            val seconds = watch[dayKey(date)] ?: 0.0
            // For example, 5400 seconds shows as 1.5 hours.
            label to seconds / 3600.0
        }
    }

    private fun daysAgo(back: Int): Date {
        val cal = Calendar.getInstance()
        // Calendar.add carries into month and year, so going back across January 1 works.
        cal.add(Calendar.DAY_OF_YEAR, -back)
        return cal.time
    }

    private fun dayKey(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    fun clearHistory() {
        _recents.value = emptyList()
        _watchSeconds.value = emptyMap()
        encode(KEY_RECENTS, _recents.value)
        encode(KEY_WATCH, _watchSeconds.value)
    }

    // ── Préférences de catégorie ─────────────────────────────────────────────────────────────

    private fun prefsKey(sourceId: String, type: ContentType): String = "$sourceId|${type.name}"

    /**
     * With no stored entry, a default CategoryPreferences is returned, and nothing is saved.
     */
    fun categoryPreferences(prefs: Map<String, CategoryPreferences>, sourceId: String, type: ContentType): CategoryPreferences =
        prefs[prefsKey(sourceId, type)] ?: CategoryPreferences()

    fun setCategoryPreferences(value: CategoryPreferences, sourceId: String, type: ContentType) {
        _categoryPrefs.update { it + (prefsKey(sourceId, type) to value) }
        encode(KEY_CATEGORY_PREFS, _categoryPrefs.value)
    }

    // ── Favoris ──────────────────────────────────────────────────────────────────────────────

    /** Ajoute ou retire un item des favoris selon son état courant. */
    fun toggleFavorite(item: MediaItem) {
        _favorites.update { list ->
            if (list.any { it.id == item.id }) {
                list.filterNot { it.id == item.id }
            } else {
                list + item
            }
        }
        encode(KEY_FAVORITES, _favorites.value)
    }

    /** Retire tous les éléments de la liste des favoris. */
    fun clearFavorites() {
        _favorites.value = emptyList()
        encode(KEY_FAVORITES, _favorites.value)
    }

    // ── Sérialisation (persistance en JSON) ──────────────────────────────────────────────────

    private fun persistSources() {
        encode(KEY_SOURCES, _sources.value)
    }

    private inline fun <reified T> encode(key: String, value: T) {
        // apply() updates memory at once and writes to disk asynchronously.
        prefs.edit().putString(key, json.encodeToString(value)).apply()
    }

    private inline fun <reified T> decode(key: String): T? {
        // A missing key yields null, and init then falls back to an empty collection.
        val raw = prefs.getString(key, null) ?: return null
        return try {
            json.decodeFromString<T>(raw)
        } catch (e: Exception) {
            Log.e("IPTVHub", "Failed to decode $key", e)
            null
        }
    }
}
