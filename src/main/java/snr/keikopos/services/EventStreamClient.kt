package snr.keikopos.services

/**
 * An http base becomes ws and an https base becomes wss; a null deviceId leaves the device
 * parameter empty.
 */
fun alamatEventStream(baseUrl: String, deviceId: String?): String {
    val wsBase = baseUrl
        .replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://")
    return "$wsBase/api/events?device=${deviceId.orEmpty()}"
}
