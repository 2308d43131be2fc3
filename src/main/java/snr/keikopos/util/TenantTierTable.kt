package snr.keikopos.util

/**
 * Batas pemakaian per paket langganan tenant. Null = tanpa batas; maxDevices 0 = tanpa batas
 * device. Paket yang tidak dikenal (atau kosong) memakai batas "Small", paket akun baru.
 */
object TenantTierTable {

    /**
     * Null limits mean no cap. maxDevices cannot be null and uses 0 for no cap.
     */
    data class Tier(
        val name: String,
        val maxItems: Int?,
        val maxTransactionsPerDay: Int?,
        val maxLocations: Int?,
        val maxDevices: Int,
        val note: String? = null
    )

    /**
     * Kept as its own value so the forType fallback is the same instance listed in all.
     */
    private val SMALL = Tier("Small", 5_000, 500, 1, 2, "Paket awal akun baru")

    val all: List<Tier> = listOf(
        SMALL,
        Tier("Medium", 20_000, 2_000, 3, 5),
        Tier("Large", 100_000, 10_000, 10, 20),
        Tier("Unlimited", null, null, null, 0, "Semua tanpa batas")
    )

    /** Tier untuk [type] (tanpa beda huruf besar/kecil dan spasi tepi); tak dikenal → Small. */
    fun forType(type: String?): Tier {
        /**
         * A null type becomes "", which matches no tier and falls back to SMALL. " medium "
         * matches Medium.
         */
        val t = type?.trim().orEmpty()
        return all.firstOrNull { it.name.equals(t, ignoreCase = true) } ?: SMALL
    }
}
