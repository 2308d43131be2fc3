package snr.keikopos.services

/** Hasil keputusan siklus beserta alasannya. */
data class HasilKeputusanSiklus(
    val keputusan: KeputusanSiklus,
    val alasan: String
)
