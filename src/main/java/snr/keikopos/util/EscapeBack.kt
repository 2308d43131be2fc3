/*
 * Turns Escape or Back presses into a call to the callback and pulls keyboard focus onto the
 * element once shown, so those keys arrive without a click.
 */
package snr.keikopos.util

import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** Esc/Back memanggil [onBack]; modifier meminta fokus sendiri agar tombol langsung tertangkap. */
@Composable
fun Modifier.escapeBack(onBack: () -> Unit): Modifier {
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once per composition entry, so focus is taken once rather than on
    // every recomposition.
    LaunchedEffect(Unit) {
        // Tunggu satu frame sampai focusRequester terpasang.
        withFrameNanos { }
        focus.requestFocus()
    }
    return this
        .focusRequester(focus)
        .focusable()
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && (event.key == Key.Escape || event.key == Key.Back)) {
                onBack()
                // True consumes the key before child elements see it.
                true
            } else {
                false
            }
        }
}
