package snr.keikopos.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Klien penyedia daftar harga PPOB (IAK).
 *
 * Protokol: POST JSON `{"phone": .., "api_key": ..}` ke `<alamat>/prepaid/pricelist` atau
 * `<alamat>/postpaid/pricelist`; jawaban 200 `{"data": [produk]}`, kredensial salah 401 `{"message": ..}`.
 * Alamat tanpa skema (mis. "127.0.0.1:8765") dianggap http.
 *
 * Gagal jaringan, ditolak, atau jawaban tak terbaca memberi daftar kosong (dicatat ke stdout),
 * jadi pemanggil membiarkan daftar harga yang sudah tersimpan.
 */
class IAKClient(alamat: String, private val phone: String, private val apiKey: String) {

    private val baseUrl = (if ("://" in alamat) alamat else "http://$alamat").trimEnd('/')

    suspend fun getPriceList(): List<IAKProduct> = ambil("prepaid/pricelist", IAKProduct.serializer())

    suspend fun getPostpaidPriceList(): List<IAKPostpaidProduct> =
        ambil("postpaid/pricelist", IAKPostpaidProduct.serializer())

    /**
     * Network errors, non-2xx status and unreadable JSON all yield an empty list, so an empty
     * result covers both "no products" and failure.
     */
    private suspend fun <T> ambil(jalur: String, produk: KSerializer<T>): List<T> = try {
        val resp = http.post("$baseUrl/$jalur") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(PermintaanDaftar.serializer(), PermintaanDaftar(phone, apiKey)))
        }
        // The body is read before the status check so a rejection's text can be logged.
        val teks = resp.bodyAsText()
        if (resp.status.isSuccess()) json.decodeFromString(JawabanDaftar.serializer(produk), teks).data
        else { println("[IAK] $jalur ditolak: ${resp.status.value} $teks"); emptyList() }
    } catch (e: Exception) {
        println("[IAK] $jalur gagal: ${e.message}")
        emptyList()
    }

    /**
     * The field name api_key matches the provider's JSON key.
     */
    @Serializable
    private data class PermintaanDaftar(val phone: String, val api_key: String)

    @Serializable
    private data class JawabanDaftar<T>(val data: List<T> = emptyList())

    companion object {
        /**
         * ignoreUnknownKeys tolerates extra provider fields. coerceInputValues turns "data": null
         * into the empty-list default.
         */
        private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
        /**
         * A single HttpClient, created on the first request, is shared by every instance.
         */
        private val http by lazy { HttpClient() }
    }
}
