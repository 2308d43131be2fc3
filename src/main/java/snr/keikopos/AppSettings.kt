/*
 * Holds one shared app-wide key-value store, created with the default Settings constructor.
 */
package snr.keikopos

import com.russhwolf.settings.Settings

val settings = Settings()
