/*
 * Renders a bordered chip as one row: a 20.dp leading icon, a column with a small muted title over
 * a medium-weight subtitle, and an optional 16.dp trailing icon. Items are spaced 8.dp apart and
 * centred vertically. The same rounded shape drives both the clip and the 1.dp outline.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Outlined chip with an icon, a small title above a subtitle and an optional trailing icon. It is
 * clickable only when onClick is not null.
 */
@Composable
fun InfoChip(
    icon: ImageVector,
    title: String,
    subtitle: String,
    trailingIcon: ImageVector? = null,
    iconColor: Color = MaterialTheme.colorScheme.primary,
    onClick: (() -> Unit)? = null,
) {
    // One shape instance is passed to both clip and border, so the outline and the clipped click
    // ripple share the same corners.
    val shape = RoundedCornerShape(8.dp)
    // clip comes first, so the ripple stays inside the rounded corners. clickable is added only
    // when onClick is non-null. padding comes last, so the whole padded chip reacts to clicks.
    Row(
        modifier = Modifier
            .clip(shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons have no content description, so screen readers get only the title and subtitle
        // text.
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(20.dp))
        Column {
            Text(
                text = title,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
        }
        // Without a trailingIcon nothing is emitted, and spacedBy adds no extra gap after the text
        // column.
        trailingIcon?.let {
            Icon(
                it,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}
