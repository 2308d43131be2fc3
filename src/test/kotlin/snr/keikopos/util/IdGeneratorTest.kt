/*
 * Seeds each transaction type's table with stored rows and checks the next number IdGenerator
 * returns for that type. A number is a prefix, then today's date as yyMMdd, then a zero-padded
 * sequence. The prefix is the terminal id, or the fixed codes KK, KM, JU or SO for four types. The
 * expected sequence is the highest stored one for that prefix and date plus one. A terminal with
 * no rows starts at 0001, and a sequence past 9999 grows wider.
 */
package snr.keikopos.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.UjiDb
import snr.keikopos.db.UjiDb.baris
import snr.keikopos.db.terapkanBaris

class IdGeneratorTest {
    /**
     * Maps every TransactionType to the table its rows are stored in; getValue in the seeding loop
     * throws if a type is missing here.
     */
    private val tabel = mapOf(
        TransactionType.PENJUALAN to "jual", TransactionType.PEMBELIAN to "beli",
        TransactionType.RETUR_PENJUALAN to "retur_jual", TransactionType.RETUR_PEMBELIAN to "retur_beli",
        TransactionType.BIAYA_OPERASIONAL to "biaya_operasional", TransactionType.PIUTANG to "piutang",
        TransactionType.HUTANG to "hutang", TransactionType.STOCK_OPNAME to "stock_opname",
        TransactionType.STOCK_USE to "stock_use", TransactionType.TRANSFER_STOCK to "transfer_stock",
        TransactionType.PECAH_STOCK to "pecah_stock", TransactionType.KAS_KELUAR to "kas_keluar",
        TransactionType.KAS_MASUK to "kas_masuk", TransactionType.JURNAL to "jurnal_head",
        TransactionType.JUAL_ORDER to "jual_order_head",
    )

    @Test
    fun nomorBerikutnyaPerJenisDariBarisTersimpan() = runBlocking {
        val db = UjiDb.buka()
        SessionManager.getInstance().terminalId = "K7"
        // The expected numbers use the current date, so the seeded rows fall on the generator's
        // day whenever the test runs.
        val tgl = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))
        val awalan = mapOf(
            TransactionType.KAS_KELUAR to "KK", TransactionType.KAS_MASUK to "KM",
            TransactionType.JURNAL to "JU", TransactionType.JUAL_ORDER to "SO",
        )
        // Tiap jenis punya urutan sendiri di tabelnya: jenis ke-i berhenti di 10 + i.
        TransactionType.entries.forEachIndexed { i, t ->
            val prefix = (awalan[t] ?: "K7") + tgl
            // Each type gets sequences 10+i and 0003, so the expected next value is max+1 = 11+i,
            // not count+1. For example, the first type stores 0010 and 0003 and expects 0011.
            terapkanBaris(db, tabel.getValue(t), listOf(
                baris("id" to "$t-a", "noTrx" to prefix + (10 + i).toString().padStart(4, '0'), "rowVersion" to 1),
                baris("id" to "$t-b", "noTrx" to prefix + "0003", "rowVersion" to 1),
            ), synced = 1)
        }
        TransactionType.entries.forEachIndexed { i, t ->
            assertEquals((awalan[t] ?: "K7") + tgl + (11 + i).toString().padStart(4, '0'), IdGenerator.generateNextId(t), "$t")
        }
        // Terminal lain dan tanggal lain tidak ikut; 9999 berlanjut ke 10000 lalu 10001.
        SessionManager.getInstance().terminalId = "K9"
        // K9 has no rows yet, so it starts at 0001 even though K7 rows exist for today.
        assertEquals("K9${tgl}0001", IdGenerator.generateTrxNo())
        terapkanBaris(db, "jual", listOf(
            baris("id" to "x1", "noTrx" to "K9${tgl}9999", "rowVersion" to 1),
            baris("id" to "x2", "noTrx" to "K9${tgl}10000", "rowVersion" to 1),
            baris("id" to "x3", "noTrx" to "K9000101" + "0500", "rowVersion" to 1),
        ), synced = 1)
        // K9's highest number today is 10000, which beats 9999 numerically, and the row dated
        // 000101 is skipped, so the next number is 10001.
        assertEquals("K9${tgl}10001", IdGenerator.generateTrxNo())
    }
}
