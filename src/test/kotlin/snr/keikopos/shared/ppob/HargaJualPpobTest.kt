package snr.keikopos.shared.ppob

import kotlin.test.Test
import kotlin.test.assertEquals

class HargaJualPpobTest {
    private val upsells = mapOf("pulsa" to 2000.0, "" to 500.0, "pln" to 2500.0)

    @Test
    fun upsellMenurutTipeDenganTipeKosongDanLainnya() {
        // Tipe dicocokkan tanpa beda huruf besar/kecil dan spasi tepi.
        assertEquals(12_150.0, hitungHargaJualPpob(10_150.0, " Pulsa ", upsells, 10.0))
        // Tipe null memakai entri "".
        assertEquals(10_500.0, hitungHargaJualPpob(10_000.0, null, upsells, 10.0))
        // Tipe yang tidak ada di peta memakai upsell lainnya.
        assertEquals(5_010.0, hitungHargaJualPpob(5_000.0, "wifi", upsells, 10.0))
        // Tanpa entri "", tipe null juga jatuh ke upsell lainnya.
        assertEquals(1_010.0, hitungHargaJualPpob(1_000.0, null, mapOf("pulsa" to 2000.0), 10.0))
    }
}
