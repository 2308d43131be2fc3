package snr.keikopos.platform

/**
 * Holds the app version name and numeric code.
 */
object BuildKonfig {
    val APP_VERSION: String = "6.6.4"  // ← WAAR JE VERSIENUMMER WIJZIGT
    /**
     * Matches APP_VERSION with dots removed: 6.6.4 gives 664.
     */
    val VERSION_CODE: Int = 664      // ← WAAR JE VERSIECODE WIJZIGT
}
