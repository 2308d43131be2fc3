package snr.keikopos.shared.ppob

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.network.IAKClient

/**
 * Penyedia PPOB (IAK) yang dipakai tenant: alamat dari setting ppob_server_alamat, kredensial dari
 * iak_phone / iak_api_key sesi. Tanpa salah satunya PPOB tidak tersedia.
 */
object PpobAktif {

    /** Alamat penyedia PPOB, null bila belum diisi. */
    private fun alamat(): String? = AppSettingService().getAlamatPpob()?.takeIf { it.isNotBlank() }

    /**
     * This mirrors the check in untuk, which throws IllegalStateException when any of the three
     * values is missing.
     */
    fun tersedia(): Boolean {
        val sesi = SessionManager.instance
        return alamat() != null && !sesi.iakPhone.isNullOrBlank() && !sesi.iakApiKey.isNullOrBlank()
    }

    /** Klien penyedia dengan kredensial IAK sesi. */
    fun untukTenant(): IAKClient = SessionManager.instance.let { untuk(it.iakPhone, it.iakApiKey) }

    /** Klien penyedia di alamat setting dengan kredensial yang diberikan. */
    fun untuk(phone: String?, apiKey: String?): IAKClient {
        // Settings are read on every call, so a changed address applies to the next client without
        // a restart.
        val alamat = alamat()
        check(alamat != null && !phone.isNullOrBlank() && !apiKey.isNullOrBlank()) {
            "PPOB tidak tersedia: ppob_server_alamat, iak_phone dan iak_api_key wajib diisi"
        }
        return IAKClient(alamat, phone, apiKey)
    }
}
