/*
 * Enumerates fifteen transaction kinds; declaration order fixes each constant's ordinal and
 * compareTo order.
 */
package snr.keikopos.util

enum class TransactionType {
    PENJUALAN, JUAL_ORDER, PEMBELIAN,
    RETUR_PENJUALAN, RETUR_PEMBELIAN,
    BIAYA_OPERASIONAL,
    PIUTANG, HUTANG,
    STOCK_OPNAME, STOCK_USE, TRANSFER_STOCK, PECAH_STOCK,
    KAS_KELUAR, KAS_MASUK, JURNAL
}
