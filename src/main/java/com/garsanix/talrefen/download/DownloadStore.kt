package com.garsanix.talrefen.download

import android.content.Context
import com.garsanix.talrefen.data.IptvProvider
import com.garsanix.talrefen.data.Playable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val ISSUE = "issue: Downloads: DownloadStore, offline playback and the downloads screen"

object DownloadStore {
    val records: StateFlow<List<DownloadRecord>> = MutableStateFlow(emptyList())
    val wifiOnly: StateFlow<Boolean> = MutableStateFlow(false)
    val waiting: StateFlow<String?> = MutableStateFlow(null)

    fun init(context: Context) = Unit

    suspend fun enqueue(context: Context, playable: Playable, provider: IptvProvider): String? = throw NotImplementedError(ISSUE)
    fun pause(id: String): Unit = throw NotImplementedError(ISSUE)
    suspend fun resume(context: Context, id: String): Unit = throw NotImplementedError(ISSUE)
    fun delete(id: String): Unit = throw NotImplementedError(ISSUE)
    fun canDownload(playable: Playable): Boolean = throw NotImplementedError(ISSUE)
    fun setWifiOnly(value: Boolean): Unit = throw NotImplementedError(ISSUE)
}
