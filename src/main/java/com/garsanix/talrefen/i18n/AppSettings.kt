/*
 * Holds the app's preferences as Compose snapshot state. init loads them from the private
 * "app.settings" SharedPreferences, and each setter or change method writes its value back. init
 * must run first: prefs is lateinit, so any earlier write throws. Each enum is stored by its
 * constant name and read back with valueOf, with a default when the name is missing or unknown.
 * The language choice also sets Localizer.code, which isRtl and locale read.
 */
package com.garsanix.talrefen.i18n

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Locale

/**
 * App preferences (language / appearance / auto-refresh), persisted in SharedPreferences.
 * A Compose state object so UI re-renders on change.
 */
object AppSettings {
    /**
     * Enum values are saved under these keys by constant name, so renaming a constant makes its
     * stored choice fall back to the default.
     */
    private const val KEY_LANGUAGE = "app.language"
    private const val KEY_APPEARANCE = "app.appearance"
    private const val KEY_AUTO_REFRESH = "app.autoRefresh"
    private const val KEY_PLAYER_ENGINE = "app.playerEngine"
    private const val KEY_ASPECT_MODE = "app.aspectMode"
    private const val KEY_AUTO_PLAY = "app.autoPlay"
    private const val KEY_AUTO_REFRESH_EPG = "app.autoRefreshEpg"

    private lateinit var prefs: SharedPreferences

    var language by mutableStateOf(AppLanguage.SYSTEM)
        private set
    var appearance by mutableStateOf(AppearanceMode.AUTOMATIC)
        private set
    var autoRefresh by mutableStateOf(AutoRefreshInterval.TWELVE_HOURS)
        private set

    /**
     * These private state fields let init load values without going through the public setters,
     * which would write each value straight back to prefs.
     */
    private var playerEngineState by mutableStateOf(PlayerEngine.BUILT_IN)
    private var aspectModeState by mutableStateOf(AspectMode.FIT)
    private var autoPlayState by mutableStateOf(true)
    private var autoRefreshEpgState by mutableStateOf(false)

    /** Built-in player, or hand the stream to another app. */
    var playerEngine: PlayerEngine
        get() = playerEngineState
        set(value) { playerEngineState = value; prefs.edit().putString(KEY_PLAYER_ENGINE, value.name).apply() }

    /** The player's resize mode. */
    var aspectMode: AspectMode
        get() = aspectModeState
        set(value) { aspectModeState = value; prefs.edit().putString(KEY_ASPECT_MODE, value.name).apply() }

    /** Playback starts as soon as the stream is ready; off, the player opens paused. */
    var autoPlay: Boolean
        get() = autoPlayState
        set(value) { autoPlayState = value; prefs.edit().putBoolean(KEY_AUTO_PLAY, value).apply() }

    /** At app start, the guide of the active source's favourite channels is fetched. */
    var autoRefreshEpg: Boolean
        get() = autoRefreshEpgState
        set(value) { autoRefreshEpgState = value; prefs.edit().putBoolean(KEY_AUTO_REFRESH_EPG, value).apply() }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("app.settings", Context.MODE_PRIVATE)
        // Translations load here, before Localizer.code is set at the end of init.
        Localizer.init(context)
        // An unknown stored name such as "FOO" makes valueOf throw; runCatching turns that into
        // null, so the elvis picks SYSTEM.
        language = prefs.getString(KEY_LANGUAGE, null)
            ?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() } ?: AppLanguage.SYSTEM
        appearance = prefs.getString(KEY_APPEARANCE, null)
            ?.let { runCatching { AppearanceMode.valueOf(it) }.getOrNull() } ?: AppearanceMode.AUTOMATIC
        autoRefresh = prefs.getString(KEY_AUTO_REFRESH, null)
            ?.let { runCatching { AutoRefreshInterval.valueOf(it) }.getOrNull() }
            ?: AutoRefreshInterval.TWELVE_HOURS
        playerEngineState = prefs.getString(KEY_PLAYER_ENGINE, null)
            ?.let { runCatching { PlayerEngine.valueOf(it) }.getOrNull() } ?: PlayerEngine.BUILT_IN
        aspectModeState = prefs.getString(KEY_ASPECT_MODE, null)
            ?.let { runCatching { AspectMode.valueOf(it) }.getOrNull() } ?: AspectMode.FIT
        autoPlayState = prefs.getBoolean(KEY_AUTO_PLAY, true)
        autoRefreshEpgState = prefs.getBoolean(KEY_AUTO_REFRESH_EPG, false)
        // For SYSTEM the phone's language is used only if it is supported, so a phone set to "ja"
        // yields "en".
        Localizer.code = language.resolvedCode()
    }

    /** Changing language switches the string table in use (UI recomposes). */
    fun changeLanguage(value: AppLanguage) {
        Localizer.code = value.resolvedCode()
        language = value
        // apply() writes in the background; the in-memory state is already updated.
        prefs.edit().putString(KEY_LANGUAGE, value.name).apply()
    }

    fun changeAppearance(value: AppearanceMode) {
        appearance = value
        prefs.edit().putString(KEY_APPEARANCE, value.name).apply()
    }

    fun changeAutoRefresh(value: AutoRefreshInterval) {
        autoRefresh = value
        prefs.edit().putString(KEY_AUTO_REFRESH, value.name).apply()
    }

    /**
     * Arabic is the only right-to-left language among the supported codes.
     */
    val isRtl: Boolean get() = Localizer.code == "ar"

    /**
     * A bare tag such as "pt" gives a locale with a language only and no region.
     */
    val locale: Locale get() = Locale.forLanguageTag(Localizer.code)
}
