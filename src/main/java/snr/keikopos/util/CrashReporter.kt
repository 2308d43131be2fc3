package snr.keikopos.util

import snr.keikopos.shared.repository.AppErrorLog

/**
 * Rekam exception apa pun ke DB lokal LALU baru dilempar ke handler JVM
 * bawaan (yang mencetak stack trace & menghentikan proses).
 *
 * Urutan PENTING: catat dulu, panggil handler lama belakangan. Handler bawaan
 * biasanya mengakhiri JVM — kalau penangkap dipanggil terakhir, ia tak pernah
 * sempat mencatat crash yang justru memicu ia berhenti.
 */
fun laporkanCrash(e: Throwable) {
    // catatDarurat receives the short trace as its context, not the full stack.
    try {
        AppErrorLog.catatDarurat(
            e,
            "CRASH",
            jejakSingkat(e),
        )
    } catch (_: Throwable) {
        // Pencatat crash tidak boleh ikut melempar exception.
    }
}

/** Pasang handler default untuk exception yang tidak tertangani di thread mana pun. */
fun pasangPenangkapCrash() {
    // Capture the previous handler before replacing it, so the new one can still hand the crash on
    // to it.
    val lama = Thread.getDefaultUncaughtExceptionHandler()
    // This replaces the handler for every thread in the JVM, not only the caller's.
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        try {
            // laporkanCrash already swallows its own failures, so this catch mainly guards the
            // println.
            laporkanCrash(error)
            // This runs only after laporkanCrash returns, so the console line never stops the
            // database record from being written.
            println("[CrashReporter] crash tidak tertangani di thread ${thread?.name}: ${error::class.simpleName}: ${error.message}")
        } catch (laporanGagal: Throwable) {
            // A failed report is only printed. The old handler below still runs.
            println("[CrashReporter] gagal mencatat crash: ${laporanGagal.message}")
        }
        // Teruskan ke handler lama agar perilaku bawaannya tetap jalan.
        if (lama != null && lama !== Thread.getDefaultUncaughtExceptionHandler()) {
            try {
                // Any failure here is swallowed so it cannot hide the crash already recorded
                // above.
                lama.uncaughtException(thread, error)
            } catch (_: Throwable) {
                // handler lama ikut gagal: abaikan, crash sudah dicatat di atas.
            }
        }
    }
}

/**
 * Ringkasan jejak: 4 frame pertama stack trace, digabung dengan " | ".
 * Disimpan di kolom konteks AppErrorLog.
 */
private fun jejakSingkat(e: Throwable): String {
    // Each frame looks like "Main.kt:42 (main)". A missing file name shows "?", and an empty stack
    // trace gives an empty string.
    return e.stackTrace
        .take(4)
        .joinToString(" | ") { "${it.fileName ?: "?"}:${it.lineNumber} (${it.methodName})" }
}
