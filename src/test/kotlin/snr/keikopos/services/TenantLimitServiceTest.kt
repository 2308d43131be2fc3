/*
 * Checks the tier-limit service in one test. It covers the Small tier's short description and its
 * edges: 5000 items and 500 transactions are within the limits, and 5001 items is over. It also
 * covers the unlimited tier and its description, the order of the tiers, and how an unknown tier
 * name falls back to the Small limits.
 */
package snr.keikopos.services

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Batas per paket langganan, pemakaian dan uraiannya. */
class TenantLimitServiceTest {
    @Test
    fun batasPerPaketDanUraiannya() {
        val small = TenantLimitService.getLimitsForType("Small")
        assertEquals("5.000 Barang, 500 Transaksi/hari, 1 Lokasi, 2 Device", TenantLimitService.describeLimitsShort(small))
        assertTrue(TenantLimitService.isWithinLimits(5000, 500, 1, small))
        assertFalse(TenantLimitService.isWithinItemsLimit(5001, small))
        // 4000 items out of Small's 5000-item cap, which is 80%, already counts as near the limit.
        assertTrue(TenantLimitService.isNearLimit(4000, small.maxItems))
        val unlimited = TenantLimitService.getLimitsForType("unlimited")
        assertTrue(unlimited.isUnlimited())
        assertEquals("Semua tanpa batas (termasuk Device)", TenantLimitService.describeLimits(unlimited))
        assertEquals("Small", TenantLimitService.allTiers().first().type)
        // Paket tak dikenal memakai batas Small.
        assertEquals(small, TenantLimitService.getLimitsForType("Platinum"))
    }
}
