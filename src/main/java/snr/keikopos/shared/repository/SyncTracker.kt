package snr.keikopos.shared.repository

/**
 * Pelacak satu siklus sinkron: jumlah baris dikirim/ditarik per kanal, error per kanal,
 * dan waktu tarik / kirim terakhir yang berhasil (untuk layar diagnosa dan JejakSync).
 *
 * Saat [quiet] true (tarikan dari isyarat event stream) jumlah dan error tidak dicatat ke
 * siklus yang sedang berjalan; waktu tarik terakhir tetap diperbarui.
 */
object SyncTracker {
    @Volatile
    var quiet: Boolean = false

    /**
     * Read without the lock by diagnostics. The private setter keeps every write inside the
     * synchronized methods below.
     */
    @Volatile
    var tarikTerakhirMs: Long = 0L
        private set

    @Volatile
    var dorongTerakhirMs: Long = 0L
        private set

    /**
     * LinkedHashMap keeps channels in first-recorded order, which is the order getSummary prints
     * them.
     */
    private val dikirim = LinkedHashMap<String, Int>()
    private val ditarik = LinkedHashMap<String, Int>()
    // (kanal, kode, pesan); kode 0 = tanpa kode status
    private val errors = mutableListOf<Triple<String, Int, String>>()

    /** Mulai siklus baru: kosongkan jumlah dan error siklus sebelumnya. */
    @Synchronized
    fun startTracking() {
        dikirim.clear()
        ditarik.clear()
        errors.clear()
    }

    /** Catat baris yang berhasil dikirim ke server untuk [kanal]. */
    @Synchronized
    fun catatDorong(kanal: String, jumlah: Int) {
        // The push time is updated even when quiet is set or jumlah is 0.
        dorongTerakhirMs = System.currentTimeMillis()
        // Counts of zero or less are dropped, so a channel that moved nothing never shows as
        // "kanal=0".
        if (!quiet && jumlah > 0) dikirim[kanal] = (dikirim[kanal] ?: 0) + jumlah
    }

    /** Catat baris yang berhasil ditarik dari server untuk [kanal]. */
    @Synchronized
    fun catatTarik(kanal: String, jumlah: Int) {
        tarikTerakhirMs = System.currentTimeMillis()
        if (!quiet && jumlah > 0) ditarik[kanal] = (ditarik[kanal] ?: 0) + jumlah
    }

    @Synchronized
    fun addError(kanal: String, pesan: String, kode: Int = 0) {
        // A quiet pull adds nothing to adaError or kanalGagal for the running cycle.
        if (quiet) return
        errors += Triple(kanal, kode, pesan)
    }

    @Synchronized
    fun adaError(): Boolean = errors.isNotEmpty()

    /** Nama kanal yang gagal di siklus ini, tanpa duplikat, urut kejadian. */
    @Synchronized
    fun kanalGagal(): List<String> = errors.map { it.first }.distinct()

    /**
     * Returns a copy, so callers can iterate it after the lock is released while other threads
     * keep adding.
     */
    @Synchronized
    fun getErrors(): List<Triple<String, Int, String>> = errors.toList()

    /** Ringkasan siklus, mis. "Kirim: jual=3. Tarik: barang=10. Error: 1". */
    @Synchronized
    fun getSummary(): String {
        // An empty map prints "0". {jual=3, retur=1} prints "jual=3, retur=1".
        fun ringkas(m: Map<String, Int>) =
            if (m.isEmpty()) "0" else m.entries.joinToString(", ") { "${it.key}=${it.value}" }
        val sb = StringBuilder("Kirim: ${ringkas(dikirim)}. Tarik: ${ringkas(ditarik)}.")
        // The count is errors, not channels. Two errors on "jual" give " Error: 2 (jual)".
        if (errors.isNotEmpty()) sb.append(" Error: ${errors.size} (${kanalGagal().joinToString(", ")})")
        return sb.toString()
    }

    /** Lupakan waktu tarik/kirim terakhir (mis. ganti akun). */
    @Synchronized
    fun lupakanJejakSync() {
        // Only the timestamps are reset. Counts and errors stay until the next startTracking.
        tarikTerakhirMs = 0L
        dorongTerakhirMs = 0L
    }

    /** Muat waktu tarik terakhir dari jejak tersimpan (0 = belum pernah). */
    @Synchronized
    fun muatTarikTerakhir(ms: Long) {
        tarikTerakhirMs = ms
    }

    @Synchronized
    fun muatDorongTerakhir(ms: Long) {
        dorongTerakhirMs = ms
    }
}
