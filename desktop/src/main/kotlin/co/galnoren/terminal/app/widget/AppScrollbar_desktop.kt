/*
 * Supplies the desktop side of the AppVScrollbar overloads by drawing a Compose VerticalScrollbar
 * for plain scroll, lazy list or lazy grid state, passing the modifier through unchanged.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
actual fun AppVScrollbar(state: ScrollState, modifier: Modifier) {
    // The adapter is remembered against the given state, so recompositions reuse it instead of
    // rebuilding it.
    VerticalScrollbar(adapter = rememberScrollbarAdapter(state), modifier = modifier)
}

@Composable
actual fun AppVScrollbar(state: LazyListState, modifier: Modifier) {
    // Lazy list state gets its own adapter overload, which accounts for items that are not yet
    // composed.
    VerticalScrollbar(adapter = rememberScrollbarAdapter(state), modifier = modifier)
}

@Composable
actual fun AppVScrollbar(state: LazyGridState, modifier: Modifier) {
    // Grid state likewise has a dedicated adapter overload.
    VerticalScrollbar(adapter = rememberScrollbarAdapter(state), modifier = modifier)
}
