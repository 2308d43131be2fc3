package snr.keikopos.data

/**
 * Zero or one location hides the toggle; inputs show only when both flags are true.
 */
object MultiLokasiSetting {
    /**
     * Tombol toggle harus hanya muncul bila ada > 1 lokasi.
     */
    fun toggleTampil(jumlahLokasi: Int): Boolean = jumlahLokasi > 1

    /**
     * Dropdown/pilihan lokasi hanya boleh muncul saat multi-lokasi aktif dan ada pilihan.
     */
    fun inputTampil(multiLokasiAktif: Boolean, adaPilihan: Boolean = true): Boolean =
        multiLokasiAktif && adaPilihan
}
