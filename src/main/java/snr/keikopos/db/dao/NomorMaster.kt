package snr.keikopos.db.dao

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Awalan nomor master: prefix + yyMM (mis. "CS" + "2412" = "CS2412"). */
fun awalanNomorMaster(prefix: String, yyMM: String): String = "$prefix$yyMM"

/**
 * Nomor master berikutnya: awalan + urutan 4 digit, satu di atas urutan [terakhir]
 * (kode tertinggi yang tersimpan dengan awalan yang sama). Tanpa [terakhir] mulai dari 0001.
 */
fun nomorMasterBerikutnya(prefix: String, yyMM: String, terakhir: String?): String {
    val awalan = awalanNomorMaster(prefix, yyMM)
    // For example, prefix "CS", yyMM "2412" and terakhir "CS24120007" give "CS24120008". A
    // terakhir from another month, or one with a non-numeric tail, restarts at 0001.
    val urut = terakhir?.takeIf { it.startsWith(awalan) }?.substring(awalan.length)?.toIntOrNull() ?: 0
    // padStart never truncates, so after 9999 the sequence grows to five digits.
    return awalan + (urut + 1).toString().padStart(4, '0')
}

/** Tahun-bulan hari ini menurut zona waktu perangkat, format yyMM. */
fun yyMMSekarang(): String = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"))
