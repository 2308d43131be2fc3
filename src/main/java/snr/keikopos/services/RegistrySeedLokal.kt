package snr.keikopos.services

import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.RegistrySeedRequest

/**
 * Menitipkan registry (email + license token) ke server lokal (127.0.0.1).
 *
 * Best-effort: kalau server lokal belum jalan, email/token kosong, atau terjadi
 * error, hasilnya false — error hanya di-log, tidak di-throw.
 */
suspend fun seedRegistryServerLokal(email: String, licenseToken: String?): Boolean {
    // Checking the local server first avoids a connection attempt that would only fail.
    if (!ServerManager.isRunning()) {
        return false
    }
    if (email.isBlank()) return false
    if (licenseToken.isNullOrBlank()) return false

    return try {
        val httpClient = RepositoryHelper.defaultHttpClient

        val url = "http://127.0.0.1:8080/api/Auth/registry-seed" // tetap di server lokal

        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            // The email is trimmed before sending, but the token is sent unchanged.
            setBody(RegistrySeedRequest(email = email.trim(), licenseToken = licenseToken))
        }

        // The body is read only on rejection, so the log shows the server's reason.
        if (!response.status.isSuccess()) {
            println("[RegistrySeed] server lokal menolak seed: ${response.status} ${response.bodyAsText()}")
        }

        response.status.isSuccess()

    } catch (e: Exception) {
        // Any exception, including a connection refusal when nothing listens on the port, ends
        // here as false, so callers never see a throw.
        println("[RegistrySeed] gagal menitipkan registry ke server lokal: ${e::class.simpleName}: ${e.message}")
        false
    }
}
