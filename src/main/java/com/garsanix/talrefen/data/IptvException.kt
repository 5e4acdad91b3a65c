package com.garsanix.talrefen.data

/** Erreur au message déjà localisé. */
class IptvException(
    message: String,
    val httpCode: Int? = null,
    val isDecoding: Boolean = false
) : Exception(message)
