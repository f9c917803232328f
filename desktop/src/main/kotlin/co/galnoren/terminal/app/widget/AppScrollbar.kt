package co.galnoren.terminal.app.widget

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A vertical scrollbar for a scrolled column, list or grid, where the platform draws one.
 */
@Composable
expect fun AppVScrollbar(state: ScrollState, modifier: Modifier = Modifier)

@Composable
expect fun AppVScrollbar(state: LazyListState, modifier: Modifier = Modifier)

@Composable
expect fun AppVScrollbar(state: LazyGridState, modifier: Modifier = Modifier)
