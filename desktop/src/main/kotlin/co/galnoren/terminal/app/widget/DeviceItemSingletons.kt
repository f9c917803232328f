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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.edit
import co.galnoren.terminal.gatewayapp.generated.resources.restart
import org.jetbrains.compose.resources.stringResource

// Hoisted composable lambdas for the restart and edit icons and buttons of DeviceItem.
@Suppress("detekt.CompoundQualifiedName", "UNCHECKED_CAST")
object DeviceItemSingletons {
    /**
     * Key 412188342 must stay unique and unchanged. Compose uses it to identify this lambda's
     * group, so reusing or editing it would mix it up with another lambda's remembered state.
     * tracked = false fits because the body captures nothing and so never needs its own
     * recomposition tracking.
     */
    internal val `lambda$412188342`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 412188342,
            tracked = false,
        ) { composer: Composer, changed: Int ->
            if (composer.shouldExecute(
                changed and 0b0011 != 0b0010,
                changed and 0b0001,
            )
            ) {
                // Trace start and end are both guarded by isTraceInProgress(), so they stay
                // paired. The label passed to traceEventStart is only a trace label and does not
                // affect rendering.
                if (isTraceInProgress())
                    traceEventStart(
                        412188342,
                        changed,
                        -1,
                        "co.galnoren.terminal.app.widget.ComposableSingletons\$DeviceItemKt.lambda$412188342.<anonymous> (DeviceItem.kt:191)",
                    )
                // The description text lets screen readers announce this otherwise unlabeled icon.
                // The onSurfaceVariant tint keeps the icon in the theme's secondary colour.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = stringResource(Res.string.restart),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // This runs when shouldExecute reports that nothing changed and recomposition is
                // not forced. The output from the previous composition is then kept rather than
                // redrawn.
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * This is the edit counterpart of the restart icon above. It needs its own key, and the keys
     * must never be swapped.
     */
    internal val `lambda$1602414385`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 1602414385,
            tracked = false,
        ) { composer: Composer, changed: Int ->
            if (composer.shouldExecute(
                changed and 0b0011 != 0b0010,
                changed and 0b0001,
            )
            ) {
                if (isTraceInProgress())
                    traceEventStart(
                        1602414385,
                        changed,
                        -1,
                        "co.galnoren.terminal.app.widget.ComposableSingletons\$DeviceItemKt.lambda$1602414385.<anonymous> (DeviceItem.kt:198)",
                    )
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = stringResource(Res.string.edit),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * This lambda receives RowScope as an extra argument, so the change mask tests 0b10001 instead
     * of 0b0011. Keep the mask in step with the three-argument signature.
     */
    internal val `lambda$-991994503`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -991994503,
            tracked = false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            if (composer.shouldExecute(
                changed and 0b10001 != 0b10000,
                changed and 0b0001,
            )
            ) {
                if (isTraceInProgress())
                    traceEventStart(
                        -991994503,
                        changed,
                        -1,
                        "co.galnoren.terminal.app.widget.ComposableSingletons\$DeviceItemKt.lambda$-991994503.<anonymous> (DeviceItem.kt:224)",
                    )
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = stringResource(Res.string.restart),
                    modifier = Modifier.size(size = 16.dp),
                )
                // The 16.dp icon plus a 4.dp gap keeps the icon and its label visually grouped
                // inside the button row.
                Spacer(Modifier.width(width = 4.dp))
                Text(
                    text = stringResource(Res.string.restart),
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    /**
     * This is the edit button content. It uses the same layout and mask rules as the restart
     * content above, under its own key.
     */
    internal val `lambda$532770676`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 532770676,
            tracked = false,
        ) { rowScope: RowScope, composer: Composer, changed: Int ->
            if (composer.shouldExecute(
                changed and 0b10001 != 0b10000,
                changed and 0b0001,
            )
            ) {
                if (isTraceInProgress())
                    traceEventStart(
                        532770676,
                        changed,
                        -1,
                        "co.galnoren.terminal.app.widget.ComposableSingletons\$DeviceItemKt.lambda$532770676.<anonymous> (DeviceItem.kt:239)",
                    )
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = stringResource(Res.string.edit),
                    modifier = Modifier.size(size = 16.dp),
                )
                Spacer(Modifier.width(width = 4.dp))
                Text(
                    text = stringResource(Res.string.edit),
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    /**
     * The output matches lambda$412188342, but it is a separate group with its own key. Merging
     * the two would change the identity of one of the call sites.
     */
    internal val `lambda$1718932496`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 1718932496,
            tracked = false,
        ) { composer: Composer, changed: Int ->
            if (composer.shouldExecute(
                changed and 0b0011 != 0b0010,
                changed and 0b0001,
            )
            ) {
                if (isTraceInProgress())
                    traceEventStart(
                        1718932496,
                        changed,
                        -1,
                        "co.galnoren.terminal.app.widget.ComposableSingletons\$DeviceItemKt.lambda$1718932496.<anonymous> (DeviceItem.kt:268)",
                    )
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = stringResource(Res.string.restart),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * The output matches lambda$1602414385. Its key must stay distinct for the same reason.
     */
    internal val `lambda$-1170285511`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -1170285511,
            tracked = false,
        ) { composer: Composer, changed: Int ->
            if (composer.shouldExecute(
                changed and 0b0011 != 0b0010,
                changed and 0b0001,
            )
            ) {
                if (isTraceInProgress())
                    traceEventStart(
                        -1170285511,
                        changed,
                        -1,
                        "co.galnoren.terminal.app.widget.ComposableSingletons\$DeviceItemKt.lambda$-1170285511.<anonymous> (DeviceItem.kt:275)",
                    )
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = stringResource(Res.string.edit),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit
}
