package com.garsanix.talrefen.data

/** Outcome of testing a source before it is saved. */
sealed class AddResult {
    data class Added(val account: AccountInfo) : AddResult()
    data class Rejected(val message: String) : AddResult()
}
