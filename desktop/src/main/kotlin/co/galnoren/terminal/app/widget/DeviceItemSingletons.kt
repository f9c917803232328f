package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.edit
import co.galnoren.terminal.gatewayapp.generated.resources.restart
import org.jetbrains.compose.resources.stringResource

// Hoisted composable lambdas for the restart and edit icons and buttons of DeviceItem. The
// Compose compiler makes its own singletons for DeviceItem.kt; these keep the bodies of an older
// build's ones.
object DeviceItemSingletons {
    /**
     * Restart icon. The description text lets screen readers announce this otherwise unlabeled
     * icon; the onSurfaceVariant tint keeps the icon in the theme's secondary colour.
     */
    internal val restartIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource(Res.string.restart),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * This is the edit counterpart of the restart icon above.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(Res.string.edit),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Restart button content: the 16.dp icon plus a 4.dp gap keeps the icon and its label visually
     * grouped inside the button row.
     */
    internal val restartButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource(Res.string.restart),
            modifier = Modifier.size(size = 16.dp),
        )
        Spacer(Modifier.width(width = 4.dp))
        Text(
            text = stringResource(Res.string.restart),
        )
    }

    /**
     * This is the edit button content, with the same layout as the restart content above.
     */
    internal val editButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(Res.string.edit),
            modifier = Modifier.size(size = 16.dp),
        )
        Spacer(Modifier.width(width = 4.dp))
        Text(
            text = stringResource(Res.string.edit),
        )
    }

    /**
     * The output matches restartIcon; it stood for a separate call site.
     */
    internal val secondRestartIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource(Res.string.restart),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The output matches editIcon; it stood for a separate call site.
     */
    internal val secondEditIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(Res.string.edit),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
