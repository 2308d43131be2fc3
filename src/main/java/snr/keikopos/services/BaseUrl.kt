/*
 * Resolves server URLs from the session's operation mode and local server IP, and recomputes
 * BASE_URL and ROOT_URL on every read so a mode change takes effect at once.
 */
package snr.keikopos.services

import snr.keikopos.data.SessionManager

object BaseUrl {
    const val DEFAULT_URL = "https://pos-server.example"

    private fun getRootUrl(): String {
        val session = SessionManager.getInstance()
        // Any exception while reading the session or computing the URL falls back to DEFAULT_URL.
        return try {
            hitungRootUrl(session.operationMode, session.localServerIp)
        } catch (_: Exception) {
            DEFAULT_URL
        }
    }

    fun hitungRootUrl(operationMode: String, localServerIp: String): String {
        return when {
            operationMode == "LOCAL_LAN" -> {
                if (localServerIp.isBlank()) DEFAULT_URL else "http://$localServerIp:8080"
            }
            operationMode == "CLOUD_VPS" -> DEFAULT_URL
            else -> DEFAULT_URL
        }
    }

    private fun getTenantUrl(email: String?): String {
        val result = urlTenantDiRoot(getRootUrl(), email)
        println("[BaseUrl] email=$email result=$result")
        return result
    }

    val BASE_URL: String
        get() = getTenantUrl(SessionManager.getInstance().muEmail)

    val ROOT_URL: String
        get() = getRootUrl()
}
