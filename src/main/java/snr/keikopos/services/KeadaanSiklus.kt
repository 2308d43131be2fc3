/*
 * Input snapshot read by keputusanSiklus; both elapsed values are in milliseconds.
 */
package snr.keikopos.services

data class KeadaanSiklus(
    val isyaratSiap: Boolean,
    val sejakAktivitasIsyaratMs: Long,
    val sejakSiklusPenuhMs: Long,
    val perluTarikPenuhSetelahSambung: Boolean = false
)
