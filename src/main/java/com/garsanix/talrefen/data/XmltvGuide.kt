/*
 * Holds the channel filter and the programmes collected by Xmltv.parse. programmesFor resolves a
 * channel by its EPG id and falls back to the search key of its name.
 */
package com.garsanix.talrefen.data

/** Accumulateur de programmes XMLTV, rattaches aux chaines de la liste. */
class XmltvGuide(
    val wantedIds: Set<String>,
    val wantedNames: Set<String>,
) {
    val programmes = HashMap<String, MutableList<Programme>>()
    val idByName = HashMap<String, String>()

    fun isWanted(id: String): Boolean =
        id in wantedIds || id in idByName.values

    fun programmesFor(epgId: String?, name: String): List<Programme> {
        val id = when {
            epgId != null && programmes.containsKey(epgId) -> epgId
            else -> idByName[name.searchKey()]
        } ?: return emptyList()
        // Sorted by start, then of the entries sharing a start only the first is kept.
        return programmes[id].orEmpty().sortedBy { it.start }.distinctBy { it.start }
    }
}
