/*
 * Serializable lifecycle states of a download; a new DownloadRecord starts as QUEUED.
 */
package com.garsanix.talrefen.download

@kotlinx.serialization.Serializable
enum class DownloadState { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }
