/*
 * Builds and caches the repositories for the current session and rebuilds them only when a list of
 * session values changes. switcherAda compares the stored key with a fresh one and calls
 * bangunUlangSesi on any difference. That method either clears the cache and records a reason (no
 * email, or STAND_ALONE), or computes the server URLs and wires a new SyncRepository to the shared
 * HTTP client and the shared lazy repositories. sebabSesiBelumSiap reports why the last attempt
 * returned null.
 */
package snr.keikopos.db

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import snr.keikopos.data.SessionManager
import snr.keikopos.services.AuthService
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.ModeKoneksi
import snr.keikopos.services.ServerManager
import snr.keikopos.services.hitungUrlSwitcherSesi
import snr.keikopos.shared.repository.LocalMopulPostpaidRepository
import snr.keikopos.shared.repository.LocalMopulPrepaidRepository
import snr.keikopos.shared.repository.SyncRepository

/**
 * Repository yang dipakai sesi sekarang: alamat sinkron dari [hitungUrlSwitcherSesi] dan sesi.
 * [tanpaSesi] = belum ada token masuk (sinkron tetap jalan ke server tenant).
 */
class SwitcherSesi(
    val syncRepository: SyncRepository,
    val authRepository: AuthService,
    val localMopulPrepaidRepository: LocalMopulPrepaidRepository,
    val localMopulPostpaidRepository: LocalMopulPostpaidRepository,
    val forceReadLocal: Boolean,
    val tanpaSesi: Boolean,
    val alamatServer: String,
)

/**
 * Pemegang switcher sesi. Tidak ada switcher (sebabnya di [sebabSesiBelumSiap]) selama email
 * tenant sesi kosong atau mode STAND_ALONE.
 */
object RepositoryHelper {

    /**
     * One client for every SyncRepository built here; JSON parsing skips unknown keys and accepts
     * lenient input, connecting times out after 10 s and a silent socket after 60 s.
     */
    val defaultHttpClient: HttpClient by lazy {
        HttpClient {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; isLenient = true }) }
            install(HttpTimeout) {
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 60_000
            }
        }
    }

    /**
     * Built once on first use and handed to every switcher, so a rebuild keeps the same instances.
     */
    private val authRepository by lazy { AuthService() }
    private val prepaid by lazy { LocalMopulPrepaidRepository() }
    private val postpaid by lazy { LocalMopulPostpaidRepository() }

    @Volatile private var switcher: SwitcherSesi? = null
    @Volatile private var kunciSwitcher: List<Any?>? = null
    @Volatile private var sebab: String = "switcher sesi belum dibangun"

    // Nilai sesi yang menentukan switcher; berubah = switcher dibangun ulang.
    private fun kunciSesi(): List<Any?> {
        val sm = SessionManager.getInstance()
        // Compared with List.equals, so a change in any element triggers a rebuild on the next
        // switcherAda call, e.g. jwtToken going from null to a token after login, or the embedded
        // server starting.
        return listOf(sm.muEmail, sm.operationMode, sm.localServerIp, sm.jwtToken, sm.deviceId, ServerManager.isRunning())
    }

    /** Switcher untuk sesi sekarang (dibangun bila sesi berubah), null bila sesi belum siap. */
    fun switcherAda(): SwitcherSesi? {
        val s = switcher
        return if (s != null && kunciSwitcher == kunciSesi()) s else bangunUlangSesi()
    }

    fun syncRepositoryAda(): SyncRepository? = switcherAda()?.syncRepository

    fun sebabSesiBelumSiap(): String = sebab

    /**
     * Bangun switcher dari sesi sekarang. Tanpa email atau mode STAND_ALONE switcher dilepas;
     * bila perhitungan gagal, switcher lama (bila ada) dibiarkan.
     */
    @Synchronized
    fun bangunUlangSesi(): SwitcherSesi? {
        val sm = SessionManager.getInstance()
        val kunci = kunciSesi()
        val email = sm.muEmail?.trim().orEmpty()
        val tolak = when {
            email.isEmpty() -> "email sesi kosong (belum masuk)"
            sm.operationMode == ModeKoneksi.STAND_ALONE -> "mode STAND_ALONE tanpa server"
            else -> null
        }
        // With switcher null, each later switcherAda call comes back here until the session has an
        // email and leaves STAND_ALONE.
        if (tolak != null) {
            switcher = null
            kunciSwitcher = null
            sebab = tolak
            return null
        }
        return try {
            val url = hitungUrlSwitcherSesi(
                operationMode = sm.operationMode,
                localServerIp = sm.localServerIp,
                muEmail = email,
                serverEmbeddedHidup = ServerManager.isRunning(),
                alamatMesinSendiri = ServerManager::apakahAlamatMesinSendiri,
                port8080DilayaniPihakLain = ServerManager::adaServerLainMelayani8080,
                baseUrlPerangkat = BaseUrl.BASE_URL,
                rootUrlPerangkat = BaseUrl.ROOT_URL,
                cloudRoot = BaseUrl.DEFAULT_URL,
            )
            SwitcherSesi(
                syncRepository = SyncRepository(url.baseUrl, defaultHttpClient, email, sm.jwtToken, sm.deviceId),
                authRepository = authRepository,
                localMopulPrepaidRepository = prepaid,
                localMopulPostpaidRepository = postpaid,
                forceReadLocal = url.forceReadLocal,
                tanpaSesi = sm.jwtToken.isNullOrBlank(),
                alamatServer = url.rootUrl,
            ).also {
                switcher = it
                // Stores the key read before the URL was computed, so a session change during the
                // build makes the next switcherAda call rebuild again.
                kunciSwitcher = kunci
            }
        } catch (e: Exception) {
            // The old switcher and its key are left as they were, but this call returns null; the
            // next switcherAda call retries while the key still differs.
            sebab = "switcher sesi gagal dibangun: ${e.message}"
            println("[RepositoryHelper] $sebab")
            null
        }
    }
}
