/*
 * Immutable value bundling base and root URLs, an OperationMode and two boolean flags, compared by
 * content.
 */
package snr.keikopos.services

import snr.keikopos.shared.repository.OperationMode

data class UrlSwitcherSesi(
    val baseUrl: String,
    val rootUrl: String,
    val mode: OperationMode,
    val forceReadLocal: Boolean,
    val hostLan: Boolean
)
