/*
 * Holds optional account expiry and status, both null when unknown.
 */
package com.garsanix.talrefen.data

data class AccountInfo(
    val expiresAt: Long? = null,
    val status: String? = null,
)
