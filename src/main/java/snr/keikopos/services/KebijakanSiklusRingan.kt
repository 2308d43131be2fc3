/*
 * Turns a KeadaanSiklus into a HasilKeputusanSiklus by testing rules top to bottom, where the
 * first match wins. Every branch except the final else returns TARIK_PENUH with a reason string.
 */
package snr.keikopos.services

/**
 * The comparison is strict, so exactly 90 000 ms still counts as fresh, while 90 001 ms does not.
 */
const val ISYARAT_BASI_MS = 90_000L

/**
 * 15 × 60 000 = 900 000 ms, and this is reached at equality because the check uses >=.
 */
const val SIKLUS_PENUH_MS = 15 * 60_000L

fun keputusanSiklus(keadaan: KeadaanSiklus): HasilKeputusanSiklus = when {
    keadaan.perluTarikPenuhSetelahSambung -> HasilKeputusanSiklus(
        KeputusanSiklus.TARIK_PENUH,
        "baru selesai menyambung — isyarat selama celah tidak bisa diputar ulang"
    )
    !keadaan.isyaratSiap -> HasilKeputusanSiklus(
        KeputusanSiklus.TARIK_PENUH,
        "kanal isyarat belum tersambung"
    )
    keadaan.sejakAktivitasIsyaratMs > ISYARAT_BASI_MS -> HasilKeputusanSiklus(
        KeputusanSiklus.TARIK_PENUH,
        "kanal isyarat bisu ${keadaan.sejakAktivitasIsyaratMs} ms (> $ISYARAT_BASI_MS) — dianggap tidak bisa diandalkan"
    )
    keadaan.sejakSiklusPenuhMs >= SIKLUS_PENUH_MS -> HasilKeputusanSiklus(
        KeputusanSiklus.TARIK_PENUH,
        "jaring cadangan: sudah ${keadaan.sejakSiklusPenuhMs / 60_000} menit sejak siklus penuh"
    )
    else -> HasilKeputusanSiklus(
        KeputusanSiklus.LEWATI_TARIK_MASSAL,
        "kanal isyarat segar (${keadaan.sejakAktivitasIsyaratMs} ms) — tarikan massal dilewati"
    )
}
