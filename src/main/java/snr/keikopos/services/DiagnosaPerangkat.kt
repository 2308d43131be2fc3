package snr.keikopos.services

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.SyncTracker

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

fun hitungDiagnosaPerangkat(
    mode: String?,
    forceReadLocal: Boolean,
    tanpaSesi: Boolean,
    serverEmbedded: Boolean,
    alamatServer: String?,
    stokPending: Int,
    tarikTerakhirMs: Long,
    dorongTerakhirMs: Long
): DiagnosaPerangkat {
    // A null mode becomes empty and falls through to "Standar" and "Lokal".
    val modeBersih = mode?.trim().orEmpty()
    val peran = when {
        modeBersih == "LOCAL_LAN" -> if (serverEmbedded) "Host LAN" else "Klien LAN"
        modeBersih == "CLOUD_VPS" -> "Cloud"
        else -> "Standar"
    }
    // A missing session hides the read target even when forceReadLocal is set, because tanpaSesi
    // is checked first.
    val baca = when {
        tanpaSesi -> null
        forceReadLocal -> "Lokal (host)"
        modeBersih == "LOCAL_LAN" -> "Server LAN"
        modeBersih == "CLOUD_VPS" -> "Cloud"
        else -> "Lokal"
    }
    // Blank or whitespace-only addresses become null, the same as having no session.
    val server = if (tanpaSesi) null else alamatServer?.trim()?.takeIf { it.isNotBlank() }
    val jamTarik = formatJam(tarikTerakhirMs)
    // The push time uses the same HH:mm:ss formatting as the pull time.
    val jamDorong = formatJam(dorongTerakhirMs)
    return DiagnosaPerangkat(
        peran = peran, baca = baca, server = server, stokPending = stokPending.coerceAtLeast(0),
        tarikTerakhir = jamTarik,
        kirimTerakhir = jamDorong,
    )
}

/** Baca snapshot sinkron saat ini untuk layar Diagnosa. Null switcher → tanpa sesi. */
suspend fun bacaDiagnosaPerangkat(mode: String?): DiagnosaPerangkat {
    val switcher = RepositoryHelper.switcherAda()
    // If the count query fails, zero pending rows is shown instead of failing the whole snapshot.
    val stokPending = runCatching { DatabaseHelper.database.stockDao().countUnsynced() }.getOrDefault(0)
    return hitungDiagnosaPerangkat(
        mode = mode,
        forceReadLocal = switcher?.forceReadLocal ?: false,
        tanpaSesi = switcher == null || switcher.tanpaSesi,
        serverEmbedded = ServerManager.isRunning(),
        alamatServer = switcher?.alamatServer,
        stokPending = stokPending,
        tarikTerakhirMs = SyncTracker.tarikTerakhirMs,
        dorongTerakhirMs = SyncTracker.dorongTerakhirMs,
    )
}

private fun formatJam(epochMs: Long): String? {
    // Zero or a negative value means no successful sync yet, so the field stays null.
    if (epochMs <= 0L) return null
    val lokal = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(TimeZone.currentSystemDefault())
    val jam = lokal.hour.toString().padStart(2, '0')
    val menit = lokal.minute.toString().padStart(2, '0')
    val detik = lokal.second.toString().padStart(2, '0')
    return "$jam:$menit:$detik"
}
