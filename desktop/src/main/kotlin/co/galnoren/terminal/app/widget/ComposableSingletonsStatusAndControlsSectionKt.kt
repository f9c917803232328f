/*
 * Holds reusable composable content lambdas for a status-and-controls area: text labels for
 * proceed and cancel actions, a logs button body that adapts to window width, and a quick-tips
 * card. Each lambda resolves its text through stringResource when it is composed, so the shown
 * language follows the current resource environment rather than being fixed when the value is
 * created. The logs content asks windowSizeClass for the current width class on each composition,
 * so its layout follows window resizing. Callers supply these values as slot content; none of them
 * holds state or depends on another.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.windowSizeClass
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.cancel
import co.galnoren.terminal.gatewayapp.generated.resources.logs
import co.galnoren.terminal.gatewayapp.generated.resources.proceed
import co.galnoren.terminal.gatewayapp.generated.resources.quick_tips
import co.galnoren.terminal.gatewayapp.generated.resources.quick_tips_restart
import co.galnoren.terminal.gatewayapp.generated.resources.quick_tips_test_mode

import org.jetbrains.compose.resources.stringResource

/**
 * Being vals of an object, each lambda is built once when the object is first used and then shared
 * by every caller, so passing it as content does not create a new lambda per recomposition.
 */
internal object ComposableSingletonsStatusAndControlsSectionKt {
        /**
         * The RowScope receiver lets this be passed to any slot typed as Row-scoped content, such
         * as the content parameter of a Material 3 Button.
         */
        internal val proceedLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.proceed)) }

        /**
         * Same shape as proceedLabel, so the two can be swapped into the same kind of slot.
         */
        internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.cancel)) }

        // Logs button content: icon always, label only when wider than compact
        internal val logsButtonContent: @Composable RowScope.() -> Unit =
                {
                        Icon(
                                imageVector = Icons.Default.Notes,
                                contentDescription =
                                        stringResource(Res.string.logs),
                                modifier = Modifier.size(16.dp)
                        )
                        if (windowSizeClass().widthSizeClass > WindowWidthSizeClass.Compact) {
                                // The 4 dp gap sits inside the branch, so in a compact window the
                                // icon is not followed by trailing empty space.
                                Spacer(Modifier.width(4.dp))
                                // With one line and an ellipsis, a long label is cut off instead
                                // of wrapping, which would make the button taller than its
                                // neighbours.
                                Text(
                                        text = stringResource(Res.string.logs),
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                )
                        }
                }

        /**
         * The AnimatedVisibilityScope receiver makes this fit as AnimatedVisibility content; the
         * body never uses the scope, so showing, hiding and the enter and exit transitions are
         * left entirely to the caller.
         */
        internal val quickTipsCard: @Composable AnimatedVisibilityScope.() -> Unit =
                {
                        // Quick Tips
                        val elevation = CardDefaults.cardElevation(
                                defaultElevation = 2.dp
                        )
                        Card(
                                colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surface
                                ),
                                elevation = elevation
                        ) {
                                // The 16 dp padding keeps the text off the card edge, and spacedBy
                                // puts 8 dp between the header row and each of the two tip lines,
                                // with no gap above the first or below the last.
                                Column(
                                        modifier = Modifier.padding(16.dp),
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        horizontalAlignment = Alignment.Start
                                ) {
                                        // Centring vertically keeps the icon in line with the
                                        // heading text even if the two differ in height.
                                        Row(
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                        ) {
                                                // The icon is tinted with the brand colour while the
                                                // heading text keeps the default content colour.
                                                Icon(
                                                        imageVector = Icons.Default.Info,
                                                        contentDescription = stringResource(
                                                                Res.string.quick_tips
                                                        ),
                                                        tint = BrandColors.xIndigo
                                                )
                                                // SemiBold marks this line as the heading above the
                                                // plain tip lines.
                                                Text(
                                                        text = stringResource(Res.string.quick_tips),
                                                        fontWeight = FontWeight.SemiBold
                                                )
                                        }
                                        // Both tip lines use onSurfaceVariant at 14 sp, so they
                                        // read as secondary to the heading; changing one without
                                        // the other makes them look mismatched.
                                        Text(
                                                text = stringResource(Res.string.quick_tips_test_mode),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                fontSize = 14.sp
                                        )
                                        // Appears below the test-mode tip because Column places
                                        // children in the order they are written.
                                        Text(
                                                text = stringResource(Res.string.quick_tips_restart),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                fontSize = 14.sp
                                        )
                                }
                        }
                }
}
