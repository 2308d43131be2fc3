package snr.keikopos.services

/**
 * Upper bound on waiting for a session, in units whose meaning is set by the code that uses it.
 */
private const val MAKS_TUNGGU_SESI = 6
