/*
 * Holds the settings screen's composable slot contents as lambdas stored in the fields of one
 * object. Each field is initialized once, so every caller gets the same lambda instance. Strings
 * are looked up while the lambda runs, not when the object is created.
 */
package co.galnoren.terminal.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.back
import co.galnoren.terminal.gatewayapp.generated.resources.navigate
import co.galnoren.terminal.gatewayapp.generated.resources.settings
import org.jetbrains.compose.resources.stringResource

// Shared title and icon slots used by SettingsView.
internal object SettingsViewSingletons {
  /**
   * The title text comes from stringResource each time the slot composes, so it follows the
   * current resource locale.
   */
  internal val settingsTitle: @Composable () -> Unit = {
    Text(stringResource(Res.string.settings), fontWeight = FontWeight.SemiBold)
  }

  /**
   * The localized back string is passed as the icon's content description, the label accessibility
   * tools read.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, stringResource(Res.string.back))
  }

  /**
   * navigateIcon1 to navigateIcon6 draw the same ChevronRight icon with the same navigate
   * description, but each is a separate object.
   */
  internal val navigateIcon1: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronRight, stringResource(Res.string.navigate))
  }

  internal val navigateIcon2: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronRight, stringResource(Res.string.navigate))
  }

  internal val navigateIcon3: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronRight, stringResource(Res.string.navigate))
  }

  internal val navigateIcon4: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronRight, stringResource(Res.string.navigate))
  }

  internal val navigateIcon5: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronRight, stringResource(Res.string.navigate))
  }

  /**
   * This is the last of the six chevron slots and matches the other five.
   */
  internal val navigateIcon6: @Composable () -> Unit = {
    Icon(Icons.Default.ChevronRight, stringResource(Res.string.navigate))
  }
}
