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

/**
 * The heading text comes from the settings string resource, so it follows the current locale;
 * SemiBold sets it apart from row text.
 */
@Composable
private fun SettingsTitle() {
    Text(
        text = stringResource(Res.string.settings),
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The back label is what screen readers announce for the arrow; a null description would make
 * accessibility services skip the icon.
 */
@Composable
private fun BackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(Res.string.back)
    )
}

/**
 * Each NavigateIcon function below draws the same chevron with the same navigate label, so every
 * row announces identical text to screen readers.
 */
@Composable
private fun NavigateIconRow() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconItem() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconEntry() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconSection() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconFooter() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconExtra() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}
