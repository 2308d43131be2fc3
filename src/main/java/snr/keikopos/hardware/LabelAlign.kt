/*
 * Serializable label alignment with two values; kotlinx.serialization encodes each one by its
 * constant name.
 */
package snr.keikopos.hardware

import kotlinx.serialization.Serializable

@Serializable
enum class LabelAlign { KIRI, TENGAH }
