/*
 * The only values keputusanSiklus returns; just its final else yields LEWATI_TARIK_MASSAL.
 */
package snr.keikopos.services

enum class KeputusanSiklus { TARIK_PENUH, LEWATI_TARIK_MASSAL }
