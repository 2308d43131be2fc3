package snr.keikopos.services

import kotlinx.serialization.Serializable

/**
 * Payload sinyal perubahan entitas. [deviceId] kosong bila tidak diisi pengirim.
 */
@Serializable
data class EventSignal(val entity: String, val deviceId: String = "")
