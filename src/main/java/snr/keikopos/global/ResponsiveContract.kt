package snr.keikopos.global

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Anak tangga zoom yang boleh dipakai, urut naik; 1f = normal. */
private val LANGKAH_ZOOM = listOf(0.8f, 0.9f, 1f, 1.1f, 1.25f, 1.5f)

private const val DENSITAS_STANDAR = "standar"
private val DENSITAS = listOf("padat", DENSITAS_STANDAR, "lega")

/**
 * Aturan zoom dan kepadatan (density) tampilan desktop. Semua nilai yang dibaca dari setting
 * atau diubah pengguna dilewatkan ke sini supaya selalu salah satu nilai yang sah.
 */
object ResponsiveContract {
    /** Zoom dibatasi ke rentang tangga lalu dibulatkan ke anak tangga terdekat; NaN/tak hingga → 1f. */
    fun normalisasiZoom(zoom: Float): Float {
        if (zoom.isNaN() || zoom.isInfinite()) return 1f
        // Out-of-range values land on the end steps, so 3f gives 1.5f and 0f gives 0.8f; on an
        // exact tie minBy keeps the first, lower step.
        return LANGKAH_ZOOM.minBy { kotlin.math.abs(it - zoom) }
    }

    /** Anak tangga zoom berikutnya ke arah [arah] (+1 naik, -1 turun), tertahan di ujung tangga. */
    fun zoomBerikutnya(zoom: Float, arah: Int): Float {
        // normalisasiZoom always returns an element of the list, so indexOf never gives -1 here.
        val i = LANGKAH_ZOOM.indexOf(normalisasiZoom(zoom))
        // arah is clamped to a single step, so +5 moves like +1, and going up from 1.5f stays at
        // 1.5f.
        val j = (i + arah.coerceIn(-1, 1)).coerceIn(0, LANGKAH_ZOOM.lastIndex)
        return LANGKAH_ZOOM[j]
    }

    /** Kepadatan dinormalisasi (trim, huruf kecil); kosong/tak dikenal → "standar". */
    fun normalisasiDensitas(nilai: String?): String {
        val n = nilai?.trim()?.lowercase().orEmpty()
        return if (n in DENSITAS) n else DENSITAS_STANDAR
    }
}

/** Kepadatan tampilan desktop yang sedang berlaku (state Compose untuk layar). */
object DesktopDensity {
    private var terpilih by mutableStateOf(DENSITAS_STANDAR)

    fun setNilai(baru: String) {
        terpilih = ResponsiveContract.normalisasiDensitas(baru)
    }
}
