package snr.keikopos.services

import snr.keikopos.models.UsersMasterModel

/**
 * Data akun pemilik terbaru dari server (masa berlaku + paket) untuk segarkan lisensi.
 * Null bila server menolak / tidak terjangkau: lisensi sesi dibiarkan apa adanya.
 */
suspend fun loadFreshUser(authRepo: AuthService, email: String): UsersMasterModel? =
    authRepo.refreshLicense(email)
