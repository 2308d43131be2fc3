package snr.keikopos.services

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.url

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.SyncTracker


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

/**
 * Klien jalur-cepat sinkron — mendengarkan DELTA KANAL lewat WebSocket.
 *
 * Tiap isyarat delta dicatat (debug + kesegaran "terakhir aktivitas"),
 * lalu **ditarik sekali** lewat [snr.keikopos.shared.repository.SyncRepository.pullDelta]
 * untuk tiap kanal (tanpa nunggu siklus sinkron berkala). Status koneksi
 * diekspose sebagai StateFlow.
 *
 * - Kontrak `start()` idempoten.
 * - Auth = header `Authorization` Bearer dari token sesi.
 * - Error / putus koneksi → cuma log + ngulang setelah backoff; ini
 *   optimisasi, BUKAN jalur konsistensi — loop sinkron latar tetap jalan.
 */
object EventStreamClient {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    private var klien: HttpClient? = null

    // Jeda antar PING ke server
    internal const val DENYUT_MS = 30_000L
    // Jeda sambung ulang: mulai dari sini, dilipatgandakan sampai BACKOFF_MAKS_MS
    internal const val BACKOFF_AWAL_MS = 2_000L
    internal const val BACKOFF_MAKS_MS = 30_000L
    // Bundel: kalau isyarat dateng gerombolan dalam jendela ini, tarik sekali aja
    internal const val DEBOUNCE_MS = 500L

    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Status transport dalam teks ("mati", "menyambung", ...). */
    internal val _status = MutableStateFlow("mati")
    val status: StateFlow<String> = _status.asStateFlow()

    /** hitungan semua isyarat yang masuk sejak proses idup */
    internal val _jumlahIsyarat = MutableStateFlow(0L)
    val jumlahIsyarat: StateFlow<Long> = _jumlahIsyarat.asStateFlow()

    /** hitungan tarikan delta dari isyarat yang beneran bawa data baru */
    private val _jumlahPull = MutableStateFlow(0L)
    val jumlahPull: StateFlow<Long> = _jumlahPull.asStateFlow()

    /** Waktu frame terakhir diterima (epoch ms, 0 = belum) */
    internal val _terakhirAktivitas = MutableStateFlow(0L)
    val terakhirAktivitas: StateFlow<Long> = _terakhirAktivitas.asStateFlow()

    /** true = perlu satu siklus tarikan penuh (habis berhenti, putus atau bisu) */
    internal val _perluTarikPenuh = MutableStateFlow(true)
    val perluTarikPenuh: StateFlow<Boolean> = _perluTarikPenuh.asStateFlow()

    /**
     * Clears the flag, which is set again on every stop, disconnect or silent channel.
     */
    fun tandaiSiklusPenuhSelesai() {
        _perluTarikPenuh.value = false
    }

    /** Ringkasan kondisi transport dalam satu baris, buat log debug. */
    fun ringkasan(): String {
        val aktivitas = _terakhirAktivitas.value
        // -1 means no frame has been received yet.
        val umur = if (aktivitas == 0L) -1L else System.currentTimeMillis() - aktivitas
        return "isyarat=${_jumlahIsyarat.value} pull=${_jumlahPull.value} status=${_status.value} " +
                "umurFrame=${umur}ms perluTarikPenuh=${_perluTarikPenuh.value}"
    }

    /**
     * Mulai dengerin event stream supaya sync jalan real-time.
     * Idempotent — kalau job masih jalan, operasi start dilewat saja. stop dulu baru start ulang
     */
    fun start() {
        if (job?.isActive == true) return
        // Loop dengar + sambung ulang (backoff) ada di dengarkanIsyarat().
        job = scope.launch { dengarkanIsyarat() }
    }

    /** Berhenti dengerin event stream dan tutup koneksi transport. */
    fun stop() {
        // A cancelled job reports inactive at once, so start() right after this launches a fresh
        // loop.
        job?.cancel()
        job = null
        // Klien transport DISIMPAN & dipakai ulang, bukan ditutup.
        _status.value = "mati"
        _perluTarikPenuh.value = true
        println("[EventStream] berhenti")
    }

    /** Mulai ulang transport dari 0. */
    fun mulaiUlang() {
        stop()
        start()
    }

    /**
     * Alasan transport TIDAK boleh jalan sekarang, atau `null` kalau boleh jalan.
     */
    internal fun alasanTidakJalan(): String? {
        val sm = SessionManager.getInstance()
        val email = sm.muEmail
        if (email.isNullOrBlank()) return "email sesi kosong"

        val token = sm.jwtToken
        if (token.isNullOrBlank()) return "token sesi kosong"

        // In STAND_ALONE mode the transport does not connect.
        if (sm.operationMode == "STAND_ALONE") return "mode STAND_ALONE"

        return null
    }

    /** Klien websocket dibuat sekali lalu dipakai ulang. */
    private fun klienWs(): HttpClient {
        var klien = klien
        if (klien == null) {
            klien = HttpClient {
                install(WebSockets)
                install(HttpTimeout) {
                    // Null timeouts keep the long-lived socket from being cut, because liveness is
                    // checked by the heartbeat instead.
                    requestTimeoutMillis = null
                    socketTimeoutMillis = null
                }
            }
            this.klien = klien
        }
        return klien
    }

    internal suspend fun sambungDanDengar() {
        val sm = SessionManager.getInstance()
        // Session values are read again because they may have changed since alasanTidakJalan was
        // checked.
        if (sm.muEmail == null) return
        val token = sm.jwtToken ?: return
        val device = sm.deviceId
        val alamat = alamatEventStream(BaseUrl.BASE_URL, device)
        _status.value = "menyambung"
        println("[EventStream] menyambung ke $alamat")
        klienWs().webSocket({
            url(alamat)
            header("Authorization", "Bearer $token")
        }) {
            // Isi sesi (denyut, penarik, baca isyarat EventSignal) ada di sambungDanDengarSesi().
            sambungDanDengarSesi(device)
        }
    }

    internal suspend fun tarikKanal(daftar: List<String>) {
        if (daftar.isEmpty()) return
        // When the switcher is not ready, this batch is dropped, not queued, and the background
        // loop covers it.
        val syncRepo = RepositoryHelper.switcherAda()?.syncRepository
        if (syncRepo == null) {
            println(
                "[EventStream] tarikan dilewati: switcher sesi belum siap (bukan STAND_ALONE) \u2014 " +
                        "${daftar.size} isyarat kanal ditahan, loop latar menyusul"
            )
            return
        }
        // Tarikan dari isyarat tidak ikut dilaporkan pelacak sinkron
        SyncTracker.quiet = true
        try {
            for (entitas in daftar) {
                val mulai = System.currentTimeMillis()
                val adaData = syncRepo.pullDelta(entitas)
                val ms = System.currentTimeMillis() - mulai
                if (adaData) {
                    _jumlahPull.value = _jumlahPull.value + 1
                }
                val catatan = if (adaData) "(ada data baru)" else "(tanpa perubahan)"
                println("[EventStream] kanal '$entitas' ditarik dalam $ms ms $catatan @ ${System.currentTimeMillis()}")
            }
        } finally {
            SyncTracker.quiet = false
        }
    }
}
