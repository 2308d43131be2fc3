package snr.keikopos.server

import io.ktor.http.HttpStatusCode

import java.util.UUID

import snr.keikopos.data.FallbackManager
import snr.keikopos.models.LoginBootstrapResponse

/**
 * Login master di server lokal: dijawab dari yang sudah dipegang mesin host, yaitu database
 * tenant yang di-host dan fallback login offline ([FallbackManager]) — bukan penyimpanan akun baru.
 * Fallback yang kedaluwarsa (>30 hari) tidak dipakai, jadi login online di host harus diulang.
 */
internal object LoginLokal {

    /**
     * The checks run in a fixed order so each failure gets its own status: no hosted tenant gives
     * 503, an email that is not hosted gives 404, and a missing fallback gives 401.
     */
    suspend fun masuk(email: String, password: String): Pair<HttpStatusCode, LoginBootstrapResponse> {
        val surel = email.trim()
        if (RegistryService.hostTenantEmail() == null) {
            return HttpStatusCode.ServiceUnavailable to gagal("Server lokal belum meng-host tenant")
        }
        val db = RegistryService.dbUntuk(surel)
            ?: return HttpStatusCode.NotFound to gagal("Email $surel tidak di-host server lokal ini")
        // The fallback counts only if it belongs to this email. The comparison is trimmed and
        // case-insensitive, the same way dbUntuk compares.
        val cadangan = FallbackManager.loadFallback()?.takeIf { it.email.trim().equals(surel, ignoreCase = true) }
            ?: return HttpStatusCode.Unauthorized to
                gagal("Data login tenant tidak tersedia di server lokal — login online sekali di mesin host")
        if (cadangan.password != password) {
            return HttpStatusCode.Unauthorized to gagal("Email atau password salah")
        }
        return HttpStatusCode.OK to LoginBootstrapResponse(
            success = true,
            message = "Login berhasil (server lokal)",
            // Server lokal tidak mewajibkan token; token host dipakai bila ada.
            token = cadangan.token ?: UUID.randomUUID().toString(),
            user = cadangan.user,
            users = DataTenant.users(db),
            perusahaan = DataTenant.perusahaan(db),
            hakAkses = DataTenant.hakAkses(db),
        )
    }

    /**
     * Only success=false and the message are passed, so the token and tenant fields keep their
     * constructor defaults.
     */
    private fun gagal(pesan: String) = LoginBootstrapResponse(success = false, message = pesan)
}
