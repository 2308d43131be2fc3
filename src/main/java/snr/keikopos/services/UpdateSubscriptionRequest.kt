/*
 * Serializable payload carrying email, type and expiry as plain strings for a subscription update.
 */
package snr.keikopos.services

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSubscriptionRequest(
    val email: String,
    val type: String,
    val expired: String
)
