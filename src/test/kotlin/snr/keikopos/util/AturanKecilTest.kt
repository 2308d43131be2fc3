/*
 * Exercises small rule helpers: email and phone-number checks with their Indonesian error
 * messages, the OTP resend button label and cooldown, ordering of transaction numbers, and sorting
 * of history rows by a named column through a map of comparators.
 */
package snr.keikopos.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class AturanKecilTest {
    @Test
    fun validasiEmailDanNomorHp() {
        // Leading and trailing spaces are tolerated, as are dots, a plus tag and a multi-part
        // domain.
        assertTrue(emailValid(" nama.toko+1@gmail.co.id "))
        assertFalse(emailValid("nama@gmail"))
        assertFalse(emailValid("a@@b.com"))
        // A domain label that starts with a hyphen is rejected.
        assertFalse(emailValid("nama@-abc.com"))
        assertFalse(emailValid("na ma@gmail.com"))
        assertTrue(nomorHpValid("0812-3456-7890"))
        assertTrue(nomorHpValid("+62 812 3456 7890"))
        // With +62, nine digits after the country code are too few, though eleven digits with
        // spaces pass. A thirteen-digit local number is rejected, while a twelve-digit one with
        // dashes passes.
        assertFalse(nomorHpValid("+62812345678"))
        assertFalse(nomorHpValid("0212345678901"))
        assertTrue(pesanEmailTidakValid("nama,gmail.com").contains("koma"))
        assertTrue(pesanEmailTidakValid("nama@gmail").contains("bukan nama@gmail"))
        assertTrue(pesanEmailTidakValid("namagmail.com").contains("tanda @"))
    }

    @Test
    fun labelCooldownOtp() {
        assertEquals("KIRIM ULANG (5)", labelTombolKirimUlang(5))
        assertEquals("KIRIM ULANG KODE", labelTombolKirimUlang(0))
        assertEquals(30, sisaJedaDariServer(30))
        // A positive wait from the server is used as is; a negative one falls back to
        // COOLDOWN_KIRIM_OTP_DETIK.
        assertEquals(COOLDOWN_KIRIM_OTP_DETIK, sisaJedaDariServer(-4))
    }

    @Test
    fun nomorTransaksiUrutMenurutAngkaSetelahTerminal() {
        val cmp = Comparator<String> { a, b -> bandingNomorTransaksi(a, b, "K1") }
        // Plain text order would put 1000 first, because its ninth character '1' is below '9'.
        // Numeric order puts 999 first.
        assertEquals(listOf("K1240101999", "K12401011000"), listOf("K12401011000", "K1240101999").sortedWith(cmp))
        // The prefixes differ only in case and are not the terminal, yet the order still follows
        // the numbers 0005 and 0010.
        assertEquals(listOf("ju2401010005", "JU2401010010"), listOf("JU2401010010", "ju2401010005").sortedWith(cmp))
        // With panjangTerminal = 1, the two leading characters X7 are dropped.
        assertEquals("2401010001", nomorSetelahTerminal("X72401010001", panjangTerminal = 1))
    }

    @Test
    fun riwayatDiurutMenurutKolom() {
        val data = listOf("b" to 2.0, "A" to null, "c" to 1.0)
        val pembanding = mapOf(
            "nama" to pembandingTeksRiwayat<Pair<String, Double?>> { it.first },
            "total" to pembandingAngkaRiwayat<Pair<String, Double?>> { it.second },
        )
        // Text order ignores case, so "A" comes before "b".
        assertEquals(listOf("A", "b", "c"), urutkanRiwayat(data, "nama", true, pembanding).map { it.first })
        // Descending by total puts 2.0 before 1.0, and the null total comes last.
        assertEquals(listOf("b", "c", "A"), urutkanRiwayat(data, "total", false, pembanding).map { it.first })
        // An unknown column gives back the very same list instance, unsorted.
        assertSame(data, urutkanRiwayat(data, "tak-ada", false, pembanding))
    }
}
