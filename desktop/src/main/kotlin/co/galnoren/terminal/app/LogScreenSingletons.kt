/*
 * Holds the log screen's fixed pieces of UI as composable lambdas: button labels and texts for a
 * clear-confirmation prompt, the logs title, three icons and a progress row shown while logs
 * export. Each piece is a val on an object, so callers pass the same lambda instance on every
 * recomposition instead of building a new one. Texts read from string resources are looked up when
 * the lambda is composed, not when the object is created.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.cancel
import co.galnoren.terminal.gatewayapp.generated.resources.clear_confirmation_text
import co.galnoren.terminal.gatewayapp.generated.resources.clear_confirmation_title
import co.galnoren.terminal.gatewayapp.generated.resources.close_logs
import co.galnoren.terminal.gatewayapp.generated.resources.logs
import co.galnoren.terminal.gatewayapp.generated.resources.yes_clear

import org.jetbrains.compose.resources.stringResource

/**
 * The object is initialized once, so each val below keeps a single lambda instance for the life of
 * the process.
 */
object LogScreenSingletons {
  /**
   * The RowScope receiver lets this label fill a content slot that lays its children out in a row,
   * such as a button's content.
   */
  internal val yesClearLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
    Text(text = stringResource(resource = Res.string.yes_clear))
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
    Text(text = stringResource(resource = Res.string.cancel))
  }

  /**
   * Title and body take no receiver, so they fit slots that expect a plain composable.
   */
  internal val clearConfirmationTitle: @Composable () -> Unit = @Composable fun() {
    Text(text = stringResource(resource = Res.string.clear_confirmation_title))
  }

  internal val clearConfirmationText: @Composable () -> Unit = @Composable fun() {
    Text(text = stringResource(resource = Res.string.clear_confirmation_text))
  }

  internal val logsTitle: @Composable () -> Unit = @Composable fun() {
    Text(text = stringResource(resource = Res.string.logs), fontWeight = FontWeight.SemiBold)
  }

  internal val backIcon: @Composable () -> Unit = @Composable fun() {
    // Content descriptions are what accessibility services read; this one and the export icon's
    // are fixed literals.
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
  }

  internal val exportLogsIcon: @Composable () -> Unit = @Composable fun() {
    Icon(imageVector = Icons.Default.Save, contentDescription = "Export logs")
  }

  internal val closeLogsIcon: @Composable () -> Unit = @Composable fun() {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(resource = Res.string.close_logs))
  }

  /**
   * A ColumnScope receiver; inside, a 24dp spinner and a label sit side by side, 16dp apart,
   * centered vertically within 24dp padding.
   */
  internal val exportingLogsIndicator: @Composable ColumnScope.() -> Unit = @Composable fun ColumnScope.() {
    Row(modifier = Modifier.padding(all = 24.0.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(space = 16.0.dp)) {
      CircularProgressIndicator(modifier = Modifier.size(size = 24.0.dp))
      Text(text = "Exporting logs...", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
    }
  }
}
