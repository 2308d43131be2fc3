/*
 * Runs a Compose UI test on one Box that carries an outer onKeyEvent and then escapeBack. Key
 * events bubble from the inner modifier outward, so escapeBack sees each key first. The test
 * presses Escape, then A and Enter. It checks that Escape triggers onBack exactly once and is
 * consumed, while the other keys still reach the outer handler.
 */
package snr.keikopos.util

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals

/** Modifier.escapeBack memanggil onBack pada Esc dan meneruskan tombol lain. */
@OptIn(ExperimentalTestApi::class)
class EscapeBackTest {
    @Test
    fun `Esc memanggil onBack dan tombol lain diteruskan`() = runComposeUiTest {
        // Counts onBack calls; the outer handler below records key-downs that reach it and returns
        // false, so it never consumes any.
        var kembali = 0
        val diteruskan = mutableListOf<Key>()
        setContent {
            Box(
                Modifier.size(40.dp).testTag("layar")
                    .onKeyEvent { if (it.type == KeyEventType.KeyDown) diteruskan += it.key; false }
                    .escapeBack { kembali++ }
            )
        }
        waitForIdle()
        // The Box is expected to hold focus after idle with no click, so that performKeyInput
        // reaches it.
        val layar = onNodeWithTag("layar").assertIsFocused()
        layar.performKeyInput { pressKey(Key.Escape) }
        assertEquals(1, kembali)
        layar.performKeyInput { pressKey(Key.A); pressKey(Key.Enter) }
        // Still 1, because A and Enter do not trigger onBack.
        assertEquals(1, kembali)
        // Escape is missing from this list, which shows escapeBack consumed it before the outer
        // handler.
        assertEquals(listOf(Key.A, Key.Enter), diteruskan)
    }
}
