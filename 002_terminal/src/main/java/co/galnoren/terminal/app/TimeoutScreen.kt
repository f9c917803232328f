package co.galnoren.terminal.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.back
import co.galnoren.terminal.gatewayapp.generated.resources.save_changes
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout
import org.jetbrains.compose.resources.stringResource

/**
 * Uses the same SemiBold weight as the settings heading, so both screen titles match.
 */
@Composable
private fun TransactionTimeoutTitle() {
    Text(
        text = stringResource(Res.string.transaction_timeout),
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun TimeoutBackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(Res.string.back)
    )
}

/**
 * Declared on RowScope, so it can only be called inside a Row content lambda, such as a Material3
 * button's content.
 */
@Composable
private fun RowScope.SaveChangesLabel() {
    Text(
        text = stringResource(Res.string.save_changes)
    )
}
