/*
 * Draws one log entry as a single row: timestamp, level badge, then message. The first two columns
 * have fixed widths, so rows stacked in a list line up. The message takes the rest of the width,
 * and top alignment keeps the timestamp and badge level with the message's first line when it
 * wraps.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.data.LogEntry

@Composable
fun LogItem(
    logEntry: LogEntry
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = logEntry.formattedTimestamp,
            modifier = Modifier.width(90.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The fixed 80 dp box keeps the message column in place whatever the level name's length.
        Box(modifier = Modifier.width(80.dp), contentAlignment = Alignment.TopStart) {
            // The badge shows the level's name as-is, in its color, on that same color at 10%
            // alpha.
            InfoBadge(
                text = logEntry.level.name,
                containerColor = logEntry.level.color.copy(alpha = 0.1f),
                contentColor = logEntry.level.color
            )
        }
        // Weight gives the message the row width minus 194 dp (90 + 80 + two 12 dp gaps).
        Text(
            text = logEntry.message,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
