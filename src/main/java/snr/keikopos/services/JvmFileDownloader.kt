/*
 * Downloads a URL in the background on the IO dispatcher of the given scope, using the shared
 * client from RepositoryHelper. The response body is saved under the user's Downloads folder and
 * then opened with the system handler. Every failure is printed and ends the coroutine, so nothing
 * is thrown back to the caller. openLocalFile opens an existing path directly on the caller's
 * thread.
 */
package snr.keikopos.services

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import java.awt.Desktop
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.db.RepositoryHelper

class JvmFileDownloader(private val scope: CoroutineScope) : FileDownloader {

    private val client = RepositoryHelper.defaultHttpClient

    /**
     * Returns at once: the work runs in a launched coroutine, so the caller never learns whether
     * the download succeeded.
     */
    override fun downloadFile(url: String, fileName: String, headers: Map<String, String>) {
        scope.launch(Dispatchers.IO) {
            try {
                val response = client.get(url) {
                    if (headers.isNotEmpty()) {
                        headers.forEach { (k, v) -> header(k, v) }
                    }
                }
                // A status outside 2xx ends the coroutine before any file or folder is created,
                // for example 404, or a 3xx the client does not follow.
                if (response.status.value !in 200..299) {
                    println("JvmFileDownloader: Server returned error ${response.status}")
                    return@launch
                }
                val downloadsDir = File(System.getProperty("user.home"), "Downloads")
                // The mkdirs result is ignored; if creation fails, the write below throws an
                // IOException, which its catch handles.
                if (!downloadsDir.exists()) downloadsDir.mkdirs()

                val baseDir = downloadsDir.canonicalFile
                val file = File(downloadsDir, fileName)
                val target = file.canonicalFile
                // Canonical paths resolve ".." and symlinks, so a fileName like "../x" lands
                // outside Downloads and fails startsWith. A name such as "." resolves to Downloads
                // itself and is caught by the equality check.
                if (target == baseDir || !target.toPath().startsWith(baseDir.toPath())) {
                    println("JvmFileDownloader: Nama file tidak valid: $fileName")
                    return@launch
                }

                try {
                    // The whole body is buffered in memory and then overwrites any existing file
                    // of the same name.
                    file.writeBytes(response.body<ByteArray>())
                } catch (e: IOException) {
                    println("JvmFileDownloader: ERROR - Tidak bisa menulis file: ${e.message}. Pastikan file $fileName tidak sedang dibuka di aplikasi lain.")
                    return@launch
                }

                delay(300)

                // Validasi file ada dan memiliki konten
                if (file.exists() && file.length() > 0) {
                    try {
                        // If Desktop is unsupported, nothing is opened and no fallback runs; the
                        // explorer.exe fallback runs only when open throws.
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().open(file)
                        }
                    } catch (e: Exception) {
                        println("JvmFileDownloader: Desktop open failed: ${e.message}")
                        // If this exec also fails, the exception reaches the outer catch, which
                        // prints it with a stack trace.
                        Runtime.getRuntime().exec(arrayOf("explorer.exe", file.absolutePath))
                    }
                } else {
                    println("JvmFileDownloader: File validation failed before opening")
                }
            } catch (e: Exception) {
                println("JvmFileDownloader: Error: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs synchronously. A missing path is only printed, and explorer.exe is used when Desktop is
     * unsupported.
     */
    override fun openLocalFile(path: String) {
        try {
            val file = File(path)
            if (file.exists()) {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(file)
                } else Runtime.getRuntime().exec(arrayOf("explorer.exe", file.absolutePath))
            } else println("JvmFileDownloader: File not found: $path")
        } catch (e: Exception) {
            println("JvmFileDownloader: Gagal buka file: ${e.message}")
            e.printStackTrace()
        }
    }
}
