package snr.keikopos.services

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Returns one JvmFileDownloader per composition, tied to that composition's coroutine scope.
 */
@Composable
fun rememberFileDownloader(): FileDownloader {
    val scope = rememberCoroutineScope()
    return remember { JvmFileDownloader(scope) }
}

/** Unduh berkas ke folder Downloads pengguna lalu buka; buka berkas lokal. */
interface FileDownloader {
    fun downloadFile(url: String, fileName: String, headers: Map<String, String>)
    fun openLocalFile(path: String)
}
