package snr.keikopos.hardware

import javax.print.attribute.standard.MediaSizeName

/**
 * Satu ukuran/arah media stiker (mis. "45x25" potret atau "8.2x2" lanskap).
 */
data class MediaLabel(val nama: MediaSizeName, val landscape: Boolean = false)
