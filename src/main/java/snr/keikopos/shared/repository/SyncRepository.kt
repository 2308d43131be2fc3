package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.barisBelumSinkron
import snr.keikopos.db.barisSejak
import snr.keikopos.db.kanalSinkron
import snr.keikopos.db.tandaiTersinkron
import snr.keikopos.db.terapkanBaris
import snr.keikopos.services.JejakSync

/**
 * Sinkron per kanal (tabel yang membawa id, rowVersion, isDeleted, synced) ke server tenant
 * [baseUrl] (`{baseUrl}/api/sync/{kanal}/push|pull|cek`).
 *
 * - Kirim: baris synced = 0 dikirim, ditandai tersinkron setelah server menerimanya.
 * - Tarik: kanal diminta baris dengan rowVersion di atas versi terakhir yang ditarik; versi itu
 *   disimpan per kanal di AppSetting (milik alamat tenant ini).
 * Kegagalan satu kanal dicatat di [SyncTracker] dan kanal lain tetap jalan.
 */
class SyncRepository(
    private val baseUrl: String,
    private val client: HttpClient,
    private val pemilik: String,
    private val token: String?,
    private val deviceId: String,
    private val appSetting: AppSettingService = AppSettingService(),
) {
    /**
     * isLenient accepts JSON that is not strictly formatted from the server.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val kanalTransaksi: List<String> get() = KeikoDatabase.TABEL_TRANSAKSI
    /**
     * Master channels are every synced channel except the transaction tables.
     */
    private val kanalMaster: List<String> get() = kanalSinkron() - KeikoDatabase.TABEL_TRANSAKSI.toSet()

    // Database tenant sesi ini; bila yang terbuka milik akun lain, database tenant dibuka.
    private fun db(): KeikoDatabase =
        if (DatabaseHelper.getPemilikDb() == pemilik) DatabaseHelper.database else DatabaseHelper.openFor(pemilik)

    /**
     * Each call runs on Dispatchers.IO and resolves pemilik's database at call time, so a session
     * switch mid-sync still writes to this tenant.
     */
    private suspend fun <T> io(blok: (KeikoDatabase) -> T): T = withContext(Dispatchers.IO) { blok(db()) }

    /** Baris transaksi lokal yang belum terkirim (synced = 0). */
    suspend fun getAllUnsyncedTransactions(): List<JsonObject> =
        io { db -> kanalTransaksi.flatMap { barisBelumSinkron(db, it) } }

    /** Kirim semua yang belum terkirim, lalu tarik delta semua kanal kecuali [lewatiTarikMassal]. */
    suspend fun syncAll(lewatiTarikMassal: Boolean = false, onProgress: suspend (SyncProgress) -> Unit = {}) {
        // Push runs before pull. A push failure is recorded per channel and does not stop the
        // pull.
        unggah(kanalSinkron(), semua = false, onProgress)
        if (!lewatiTarikMassal) downloadAllDeltas(onProgress)
    }

    suspend fun uploadAllUnsynced() {
        unggah(kanalSinkron(), semua = false) {}
    }

    /** Kirim ulang SEMUA baris master lokal (bukan hanya yang belum terkirim). */
    suspend fun uploadMasterDataOnly() {
        // semua = true sends every row regardless of synced, via barisSejak from Long.MIN_VALUE.
        unggah(kanalMaster, semua = true) {}
    }

    suspend fun downloadAllDeltas(onProgress: suspend (SyncProgress) -> Unit = {}) {
        val kanal = kanalSinkron()
        // Progress reports i channels done before each pull and size/size at the end; a failed
        // channel still advances the count.
        kanal.forEachIndexed { i, k ->
            onProgress(SyncProgress("Tarik $k…", i, kanal.size))
            tarik(k, versiTarik(k))
        }
        onProgress(SyncProgress("Tarik data selesai", kanal.size, kanal.size))
    }

    /** Tarik ulang seluruh master data dari versi 0. */
    suspend fun forceDownloadAllMasterData(onProgress: suspend (SyncProgress) -> Unit = {}) {
        val kanal = kanalMaster
        kanal.forEachIndexed { i, k ->
            onProgress(SyncProgress("Download $k…", i, kanal.size))
            // Starting from 0 refetches every row but leaves the stored version alone, because
            // tarik only ever raises it.
            tarik(k, 0L)
        }
        onProgress(SyncProgress("Download master data selesai", kanal.size, kanal.size))
    }

    /** Tarik satu kanal; true bila ada baris baru yang diambil. */
    suspend fun pullDelta(kanal: String): Boolean = (tarik(kanal, versiTarik(kanal)) ?: 0) > 0

    /**
     * Tanya server id transaksi lokal mana yang belum ia punya, kirim ulang baris itu.
     * Hasil = jumlah baris yang dikirim ulang.
     */
    suspend fun resendMissingTransactions(): Int {
        var total = 0
        for (kanal in kanalTransaksi) {
            try {
                // Every local row is checked, including rows already marked synced.
                val lokal = io { barisSejak(it, kanal, Long.MIN_VALUE) }
                if (lokal.isEmpty()) continue
                val res = client.post("$baseUrl/api/sync/$kanal/cek") {
                    kepala()
                    setBody(TextContent(JsonArray(lokal.map { JsonPrimitive(it.id()) }).toString(), ContentType.Application.Json))
                }
                // The server answers with the ids it lacks; ids it returns that are not local are
                // ignored.
                val kurang = json.parseToJsonElement(periksa(res, kanal)).jsonArray
                    .mapNotNull { it.jsonPrimitive.contentOrNull }.toSet()
                val kirimUlang = lokal.filter { it.id() in kurang }
                if (kirimUlang.isEmpty()) continue
                dorong(kanal, kirimUlang)
                total += kirimUlang.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                catatGagal(kanal, "kirim ulang", e)
            }
        }
        return total
    }

    // ── kirim ──

    private suspend fun unggah(kanal: List<String>, semua: Boolean, onProgress: suspend (SyncProgress) -> Unit) {
        kanal.forEachIndexed { i, k ->
            onProgress(SyncProgress("Kirim $k…", i, kanal.size))
            try {
                val baris = io { if (semua) barisSejak(it, k, Long.MIN_VALUE) else barisBelumSinkron(it, k) }
                if (baris.isNotEmpty()) dorong(k, baris)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                catatGagal(k, "kirim", e)
            }
        }
        onProgress(SyncProgress("Kirim data selesai", kanal.size, kanal.size))
    }

    private suspend fun dorong(kanal: String, baris: List<JsonObject>) {
        val res = client.post("$baseUrl/api/sync/$kanal/push") {
            kepala()
            setBody(TextContent(JsonArray(baris).toString(), ContentType.Application.Json))
        }
        // The server's count is only logged; the marking below does not depend on it.
        val diterima = json.parseToJsonElement(periksa(res, kanal)).jsonObject["diterima"]?.jsonPrimitive?.intOrNull ?: 0
        // Hanya baris yang versinya masih sama dengan yang dikirim ditandai tersinkron:
        // baris yang diubah lagi selama pengiriman tetap menunggu putaran berikutnya.
        val terkirim = baris.associate { it.id() to it.versi() }
        // Example: row A is sent at version 5 and edited to 6 while in flight. Since 6 ≠ 5, it
        // stays synced=0 and goes out next round.
        io { db ->
            val tetap = barisBelumSinkron(db, kanal).filter { terkirim[it.id()] == it.versi() }.map { it.id() }
            tandaiTersinkron(db, kanal, tetap)
        }
        println("[SyncRepository] kirim $kanal: ${baris.size} baris, diterima server $diterima")
        SyncTracker.catatDorong(kanal, baris.size)
    }

    // ── tarik ──

    /** Hasil = jumlah baris yang diambil, null bila gagal (kegagalan dicatat). */
    private suspend fun tarik(kanal: String, sejak: Long): Int? = try {
        val res = client.get("$baseUrl/api/sync/$kanal/pull?sejak=$sejak") { kepala() }
        val baris = json.parseToJsonElement(periksa(res, kanal)).jsonArray.map { it.jsonObject }
        // Pulled rows are stored with synced = 1 so they are not pushed back.
        val diambil = if (baris.isEmpty()) 0 else io { terapkanBaris(it, kanal, baris, synced = 1) }
        // The version only moves forward, and only after the rows were applied. For example,
        // stored 40 with rows up to 57 becomes 57. If applying throws, the same delta is pulled
        // again.
        baris.maxOfOrNull { it.versi() }?.let { if (it > versiTarik(kanal)) simpanVersiTarik(kanal, it) }
        SyncTracker.catatTarik(kanal, diambil)
        diambil
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        catatGagal(kanal, "tarik", e)
        null
    }

    /**
     * One setting key per channel; the stored value is tied to baseUrl through JejakSync.
     */
    private fun kunciVersi(kanal: String) = "sync_versi_tarik_$kanal"

    /** Versi terakhir yang ditarik untuk [kanal] dari server ini (0 = belum pernah). */
    private fun versiTarik(kanal: String): Long =
        JejakSync.decode(appSetting.getItem(kunciVersi(kanal)), baseUrl) ?: 0L

    private fun simpanVersiTarik(kanal: String, versi: Long) {
        // If encode returns null, nothing is stored and the next pull starts from the old version.
        JejakSync.encode(versi, baseUrl)?.let { appSetting.setItem(kunciVersi(kanal), it) }
    }

    // ── bantu ──

    private fun HttpRequestBuilder.kepala() {
        // The bearer token is optional, but X-Device-Id is always sent.
        if (!token.isNullOrBlank()) bearerAuth(token)
        header("X-Device-Id", deviceId)
    }

    private suspend fun periksa(res: HttpResponse, kanal: String): String {
        val isi = res.bodyAsText()
        // A non-2xx status becomes JawabanServerGagal carrying the status, so catatGagal can
        // record 401 apart from network errors (code 0).
        if (!res.status.isSuccess()) throw JawabanServerGagal(res.status.value, "server menjawab ${res.status.value} untuk $kanal: $isi")
        return isi
    }

    private fun catatGagal(kanal: String, langkah: String, e: Exception) {
        println("[SyncRepository] $langkah $kanal gagal: ${e.message}")
        SyncTracker.addError(kanal, "$langkah gagal: ${e.message}", (e as? JawabanServerGagal)?.kode ?: 0)
    }

    /** Kegagalan berupa jawaban server: [kode] = status HTTP-nya. */
    private class JawabanServerGagal(val kode: Int, pesan: String) : IllegalStateException(pesan)

    /**
     * A missing id becomes "", and a missing or non-numeric rowVersion becomes 0.
     */
    private fun JsonObject.id(): String = this["id"]?.jsonPrimitive?.contentOrNull.orEmpty()
    private fun JsonObject.versi(): Long = this["rowVersion"]?.jsonPrimitive?.longOrNull ?: 0L
}
