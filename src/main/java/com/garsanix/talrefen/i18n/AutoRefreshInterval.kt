/*
 * Auto-refresh interval choices in milliseconds, each with a translated title.
 */
package com.garsanix.talrefen.i18n

enum class AutoRefreshInterval(val millis: Long?) {
    OFF(null),
    /**
     * ON_LAUNCH holds 5 × 60,000 = 300,000 ms, five minutes; OFF has none.
     */
    ON_LAUNCH(5 * 60_000L),
    SIX_HOURS(6 * 3600_000L),
    TWELVE_HOURS(12 * 3600_000L),
    DAILY(24 * 3600_000L);

    val title: String get() = when (this) {
        OFF -> tr("Désactivée")
        ON_LAUNCH -> tr("À chaque ouverture")
        SIX_HOURS -> tr("Toutes les 6 heures")
        TWELVE_HOURS -> tr("Toutes les 12 heures")
        DAILY -> tr("Toutes les 24 heures")
    }
}
