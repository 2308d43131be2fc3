/*
 * Serializable choice of label text size with three values, each stored by its constant name.
 */
package snr.keikopos.hardware

import kotlinx.serialization.Serializable

@Serializable
enum class LabelFontSize {
    NORMAL, DOBEL_TINGGI, DOBEL_LEBAR_TINGGI
}
