/*
 * Holds a single email field and can be serialized with kotlinx.serialization.
 */
package snr.keikopos.services

import kotlinx.serialization.Serializable

@Serializable
data class RefreshLicenseRequest(
    val email: String
)
