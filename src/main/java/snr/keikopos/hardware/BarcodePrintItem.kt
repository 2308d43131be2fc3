/*
 * Immutable value holding kode, nama, harga and qty; qty defaults to 1.
 */
package snr.keikopos.hardware

data class BarcodePrintItem(val kode: String, val nama: String, val harga: Double, val qty: Int = 1)
