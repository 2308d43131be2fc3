/*
 * Builds sequential transaction numbers made of a prefix and a counter of at least four digits.
 * generateNextId forms the prefix from the transaction type (a two-letter code, or the terminal ID
 * for other types) plus the local date. It then asks that type's DAO for the highest stored number
 * with this prefix and returns the next one. Nothing is cached: the counter is read from the
 * database on every call.
 */
package snr.keikopos.util

import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper

object IdGenerator {
    
    /**
     * The default terminalId is read from the SessionManager instance only when the argument is
     * omitted, and the four code-prefixed types ignore it.
     */
    suspend fun generateNextId(type: TransactionType, terminalId: String = SessionManager.getInstance().terminalId): String {
        val currentDate = getCurrentDate() // Format: YYMMDD
        
        // Prefix is a type code or the terminal ID, plus the date, so the sequence restarts daily
        val prefix = when (type) {
            TransactionType.KAS_KELUAR -> "KK$currentDate"
            TransactionType.KAS_MASUK  -> "KM$currentDate"
            TransactionType.JURNAL     -> "JU$currentDate"
            TransactionType.JUAL_ORDER -> "SO$currentDate"
            else -> "$terminalId$currentDate"
        }
        
        // Get max number from DB for this prefix
        val lastNoTrx = when (type) {
            TransactionType.PENJUALAN -> DatabaseHelper.database.jualDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.PEMBELIAN -> DatabaseHelper.database.beliDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.RETUR_PENJUALAN -> DatabaseHelper.database.returJualDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.RETUR_PEMBELIAN -> DatabaseHelper.database.returBeliDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.BIAYA_OPERASIONAL -> DatabaseHelper.database.biayaOperasionalDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.PIUTANG -> DatabaseHelper.database.piutangDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.HUTANG -> DatabaseHelper.database.hutangDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.STOCK_OPNAME -> DatabaseHelper.database.stockOpnameDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.STOCK_USE -> DatabaseHelper.database.stockUseDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.TRANSFER_STOCK -> DatabaseHelper.database.transferStockDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.PECAH_STOCK -> DatabaseHelper.database.pecahStockDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.KAS_KELUAR -> DatabaseHelper.database.kasKeluarDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.KAS_MASUK  -> DatabaseHelper.database.kasMasukDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.JURNAL     -> DatabaseHelper.database.jurnalHeadDao().getMaxNoTrxWithPrefix(prefix)
            TransactionType.JUAL_ORDER -> DatabaseHelper.database.jualOrderHeadDao().getMaxNoTrxWithPrefix(prefix)
        }
        
        // Increment and format as 4 digits (e.g. 0001)
        val pLen = prefix.length
        val lastSeq = if (lastNoTrx != null && lastNoTrx.length >= pLen + 4) {
            lastNoTrx.substring(pLen).toIntOrNull() ?: 0
        } else {
            0
        }
        // padStart never truncates, so after 9999 the counter grows to five digits.
        val nextSeqStr = (lastSeq + 1).toString().padStart(4, '0')
        
        return "$prefix$nextSeqStr"
    }
    
    private fun getCurrentDate(): String {
        // The default time zone decides when the date part, and so the daily restart, changes.
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val year = (now.year % 100).toString().padStart(2, '0')
        val month = now.month.number.toString().padStart(2, '0')
        val day = now.day.toString().padStart(2, '0')
        return "$year$month$day"
    }
    
    /**
     * Takes the terminal ID from the session via the default argument.
     */
    suspend fun generateTrxNo(type: TransactionType = TransactionType.PENJUALAN): String {
        return generateNextId(type)
    }
    
    suspend fun generateTransactionId(terminalId: String): String {
        return generateNextId(TransactionType.PENJUALAN, terminalId)
    }
}
