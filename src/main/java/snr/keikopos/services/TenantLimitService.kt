/*
 * Resolves the session's tenant type into usage caps through TenantTierTable, checks current
 * counts against those caps, and formats them as Indonesian text. A null cap on items, daily
 * transactions or locations means no limit, while the device cap is always a number and zero or
 * less reads as unlimited. getLimitsFromSession reads muType on every call, so the result follows
 * whichever session is active at that moment.
 */
package snr.keikopos.services

import snr.keikopos.data.SessionManager
import snr.keikopos.util.TenantTierTable

object TenantLimitService {

    data class Limits(
        val maxItems: Int?,
        val maxTransactionsPerDay: Int?,
        val maxLocations: Int?,
        val maxDevices: Int
    ) {
        /**
         * True only when all three nullable caps are null and maxDevices is exactly 0; any other
         * device value, negative included, makes the tier count as limited here.
         */
        fun isUnlimited(): Boolean =
            maxItems == null && maxTransactionsPerDay == null && maxLocations == null && maxDevices == 0
    }

    data class UsageInfo(
        val label: String,
        val current: Int,
        val max: Int?,
        val emoji: String
    )

    /** Nama dan catatan satu tier dari TenantTierTable. */
    data class Tier(val type: String, val note: String? = null)

    fun getLimitsForType(type: String?): Limits {
        /**
         * The tier lookup receives the raw nullable type string unchanged.
         */
        val tier = TenantTierTable.forType(type)
        return Limits(tier.maxItems, tier.maxTransactionsPerDay, tier.maxLocations, tier.maxDevices)
    }

    fun getLimitsFromSession(): Limits =
        getLimitsForType(SessionManager.getInstance().muType)

    /**
     * The comparison is inclusive: with maxItems = 100, a count of 100 passes and 101 fails, and a
     * null cap passes any count.
     */
    fun isWithinItemsLimit(currentItems: Int, limits: Limits): Boolean =
        limits.maxItems?.let { currentItems <= it } ?: true

    fun isWithinTransactionsLimit(todayTransactions: Int, limits: Limits): Boolean =
        limits.maxTransactionsPerDay?.let { todayTransactions <= it } ?: true

    fun isWithinLocationsLimit(currentLocations: Int, limits: Limits): Boolean =
        limits.maxLocations?.let { currentLocations <= it } ?: true

    fun isWithinLimits(
        currentItems: Int,
        todayTransactions: Int,
        currentLocations: Int,
        limits: Limits
    ): Boolean = isWithinItemsLimit(currentItems, limits) &&
            isWithinTransactionsLimit(todayTransactions, limits) &&
            isWithinLocationsLimit(currentLocations, limits)

    fun isWithinLimitsForSession(
        currentItems: Int,
        todayTransactions: Int,
        currentLocations: Int
    ): Boolean = isWithinLimits(currentItems, todayTransactions, currentLocations, getLimitsFromSession())

    /**
     * Produces three rows in a fixed order (items, today's transactions, locations), each with its
     * nullable max passed through; devices get no row.
     */
    fun getUsagePercentages(
        currentItems: Int,
        todayTransactions: Int,
        currentLocations: Int,
        limits: Limits
    ): List<UsageInfo> = listOf(
        UsageInfo("Barang", currentItems, limits.maxItems, "📦"),
        UsageInfo("Transaksi (hari ini)", todayTransactions, limits.maxTransactionsPerDay, "💰"),
        UsageInfo("Lokasi", currentLocations, limits.maxLocations, "📍")
    )

    /**
     * Divides as floats: current 80 against max 100 gives 0.8, which meets the default 0.8
     * threshold, so the result is true; a null max returns false.
     */
    fun isNearLimit(current: Int, max: Int?, threshold: Float = 0.8f): Boolean {
        val m = max ?: return false
        return current.toFloat() / m >= threshold
    }

    fun describeLimits(limits: Limits): String = if (limits.isUnlimited()) {
        "Semua tanpa batas (termasuk Device)"
    } else {
        "Max Items=${limits.maxItems}, Max Transactions/Day=${limits.maxTransactionsPerDay}, Max Locations=${limits.maxLocations}, Max Devices=${angkaDevice(limits.maxDevices)}"
    }

    /** Semua tier dari TenantTierTable. */
    fun allTiers(): List<Tier> =
        TenantTierTable.all.map { Tier(it.name, it.note) }

    /** Format ribuan pakai titik (5.000). Null = ∞. */
    private fun ribuan(v: Int?): String {
        if (v == null) return "∞"
        val s = v.toString()
        val sb = StringBuilder()
        for (i in s.indices) {
            // Inserts a dot wherever the digits left to the right form a multiple of three, so
            // 12345 with length 5 gets a dot before index 2, giving 12.345.
            if (i > 0 && (s.length - i) % 3 == 0) sb.append('.')
            sb.append(s[i])
        }
        return sb.toString()
    }

    /**
     * Any value of zero or below is shown as the unlimited label rather than as a number.
     */
    private fun angkaDevice(maxDevices: Int): String =
        if (maxDevices <= 0) "tanpa batas" else maxDevices.toString()

    /** Ringkasan singkat batas. */
    fun describeLimitsShort(limits: Limits): String = if (limits.isUnlimited()) {
        "Barang, Transaksi, Lokasi & Device tanpa batas"
    } else {
        "${ribuan(limits.maxItems)} Barang, ${ribuan(limits.maxTransactionsPerDay)} Transaksi/hari, ${ribuan(limits.maxLocations)} Lokasi, ${angkaDevice(limits.maxDevices)} Device"
    }
}
