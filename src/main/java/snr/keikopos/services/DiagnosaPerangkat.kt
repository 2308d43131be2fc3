package snr.keikopos.services

/**
 * Snapshot status sinkronisasi perangkat untuk layar Diagnosa.
 *
 * Jam [tarikTerakhir]/[kirimTerakhir] berasal dari epoch-ms mentah dan diformat HH:mm:ss
 * menurut zona waktu lokal perangkat.
 */
data class DiagnosaPerangkat(
    /** Peran instance: "Host LAN"/"Klien LAN"/"Cloud"/"Standar" — dari mode + apakah server embedded. */
    val peran: String? = null,
    /** Tujuan baca resolver: "Lokal (host)"/"Server LAN"/"Cloud"/"Lokal", null = tanpa sesi. */
    val baca: String? = null,
    /** Alamat server tersimpan, null = tanpa sesi / belum diisi. */
    val server: String? = null,
    /** Jumlah baris stok yang belum tersinkron (countUnsynced). */
    val stokPending: Int = 0,
    /** HH:mm:ss lokal terakhir TARIK sukses; null = belum pernah. */
    val tarikTerakhir: String? = null,
    /** HH:mm:ss lokal terakhir KIRIM sukses; null = belum pernah. */
    val kirimTerakhir: String? = null,
)
