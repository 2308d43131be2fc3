/*
 * memakaiServerLokal is true only for LOCAL_LAN, so null or unknown strings give false.
 */
package snr.keikopos.services

object ModeKoneksi {
    const val LOCAL_LAN = "LOCAL_LAN"
    const val CLOUD_VPS = "CLOUD_VPS"
    const val STAND_ALONE = "STAND_ALONE"

    val OPSI = listOf(STAND_ALONE, LOCAL_LAN, CLOUD_VPS)

    fun memakaiServerLokal(mode: String?): Boolean = mode == LOCAL_LAN
}
