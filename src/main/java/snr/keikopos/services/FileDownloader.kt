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
    val downloader = remember { JvmFileDownloader(scope) }
    return downloader
}
