/*
 * Builds the app's top bar: a logo tile, a title with a shortened version badge, a subtitle, a
 * search field and a settings button that navigates to the "settings" route. The search text lives
 * in the caller's MutableState, so the bar only reads and writes it and the caller decides what to
 * do with it. On wide windows the search field sits inline in the bar. On compact width a search
 * icon sets a local flag that fades SearchAppBarOverlay in over the bar; the overlay grows in
 * behind a circular clip, then focuses its field, and closing it clears both the flag and the
 * shared text.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import co.galnoren.terminal.app.BuildKonfig
import co.galnoren.terminal.app.boxWindowSize
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.app_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.app_title
import co.galnoren.terminal.gatewayapp.generated.resources.close_search
import co.galnoren.terminal.gatewayapp.generated.resources.go_to_settings
import co.galnoren.terminal.gatewayapp.generated.resources.ic_galnoren
import co.galnoren.terminal.gatewayapp.generated.resources.search
import co.galnoren.terminal.gatewayapp.generated.resources.search_placeholder
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.sqrt

@Composable
fun AppHeader(navController: NavController, searchTextState: MutableState<String>, isTestMode: Boolean) {
    // BoxWithConstraints stacks its children, so the overlay composed after the TopAppBar is drawn
    // on top of it.
    BoxWithConstraints {
        val wsc = boxWindowSize()
        // Only the compact width class switches to the icon-plus-overlay search; every other class
        // gets the inline field and the version badge.
        val isCompact = wsc.widthSizeClass == WindowWidthSizeClass.Compact
        // The flag is remembered here, not hoisted, so it resets whenever AppHeader leaves
        // composition. It only has an effect while the width is compact.
        var searchActive by remember { mutableStateOf(false) }
        // Test mode is marked by an amber background on the whole bar. Otherwise the plain
        // Modifier leaves the bar's own styling alone.
        val modifier = if (isTestMode) {
            Modifier.background(BrandColors.xAmberContainer)
        } else {
            Modifier
        }
        TopAppBar(
            modifier = modifier,
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The gradient runs top to bottom from a fixed blue into the brand blue,
                    // behind the white 18dp icon.
                    val logoGradient = Brush.verticalGradient(listOf(Color(0xFF1662EF), BrandColors.xBlue))
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(logoGradient),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_galnoren),
                            contentDescription = "Acme Logo",
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = stringResource(Res.string.app_title),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // The version badge is hidden on compact width to save horizontal
                            // space for the title.
                            if (!isCompact) {
                                // Keeps only the first two dot-separated parts: "1.4.2" splits to
                                // [1, 4, 2], subList(0, 2) gives [1, 4], and the badge reads
                                // "v1.4".
                                val version = BuildKonfig.VERSION
                                    .split(".")
                                    .subList(0, 2)
                                    .joinToString(".")
                                InfoBadge("v$version")
                            }
                        }

                        Text(
                            text = stringResource(Res.string.app_subtitle),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            },
            actions = {
                Row(
                    modifier = Modifier.padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // On compact width only an icon is shown. It disappears once search is active,
                    // because the overlay then covers the bar.
                    if (isCompact) {
                        if (!searchActive) {
                            IconButton(onClick = { searchActive = true }) {
                                Icon(
                                    imageVector = Icons.Default.Search,
                                    contentDescription = stringResource(Res.string.search)
                                )
                            }
                        }
                    } else {
                        // The value is read once per composition, so each keystroke written to
                        // searchTextState recomposes this block and updates the placeholder and
                        // clear button below.
                        val searchTextValue = searchTextState.value
                        val searchTextStyle = TextStyle(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp
                        )
                        // The decoration box fixes the field at 300dp wide, so typing never
                        // changes the width of the actions area.
                        BasicTextField(
                            value = searchTextValue,
                            onValueChange = { searchTextState.value = it },
                            textStyle = searchTextStyle,
                            singleLine = true,
                            cursorBrush = SolidColor(BrandColors.xBlue),
                            decorationBox = { innerTextField ->
                                Row(
                                    modifier = Modifier
                                        .width(300.dp)
                                        .background(
                                            MaterialTheme.colorScheme.surfaceVariant,
                                            RoundedCornerShape(12.dp)
                                        )
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Search,
                                        contentDescription = stringResource(Res.string.search),
                                        modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                    )

                                    // The placeholder is faded by alpha rather than removed, so it
                                    // keeps taking up layout space and the row height stays the
                                    // same when text is typed.
                                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                                        // Show placeholder when empty
                                        Text(
                                            text = stringResource(Res.string.search_placeholder),
                                            modifier = Modifier.alpha(if (searchTextValue.isEmpty()) 1f else 0f),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 14.sp
                                        )
                                        // Show the actual input text field
                                        innerTextField()
                                    }

                                    // The clear button stays in the layout even when empty; it is
                                    // hidden by alpha 0 and made unclickable, so the text area
                                    // width stays constant.
                                    val isActive = searchTextValue.isNotEmpty()
                                    Box(
                                        modifier = Modifier
                                            .clip(CircleShape)
                                            .alpha(if (searchTextValue.isEmpty()) 0f else 1f)
                                            .clickable(enabled = isActive) {
                                                // Clearing writes through the shared state, so the
                                                // caller sees the empty query at once.
                                                searchTextState.value = ""
                                            }
                                            .padding(4.dp),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Close,
                                            contentDescription = stringResource(Res.string.search),
                                            modifier = Modifier
                                                .size(16.dp),
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        )
                        // Keeps a gap between the search field and the settings button.
                        Spacer(Modifier.width(8.dp))
                    }
                    // Settings is hidden only when the width is compact and search is active. In
                    // every other case it is shown, including wide layouts where searchActive may
                    // still be true from an earlier compact state.
                    if (!searchActive || !isCompact) {
                        IconButton(onClick = { navController.navigate("settings") }) {
                            Icon(
                                imageVector = Icons.Default.Settings,
                                contentDescription = stringResource(Res.string.go_to_settings)
                            )
                        }
                    }
                }
            }
        )

        // The overlay is composed only on compact width. If the window widens while search is
        // active, the overlay is dropped but the flag and text stay as they were.
        if (isCompact) {
            // Fade-in is short (100ms) because the overlay's own circular reveal does the visible
            // opening; fade-out (300ms) handles closing. Leaving composition on exit means the
            // next open starts the reveal from zero again.
            AnimatedVisibility(
                enter = fadeIn(tween(100)),
                exit = fadeOut(tween(300)),
                visible = searchActive
            ) {
                // Closing both lowers the flag and empties the query, so a closed compact search
                // never keeps filtering.
                SearchAppBarOverlay(
                    searchTextState = searchTextState,
                    onClose = {
                        searchActive = false
                        searchTextState.value = ""
                    }
                )
            }
        }
    }
}

/**
 * Covers the top bar with a full-width search bar: a back arrow that calls onClose and a text
 * field bound to the same shared state as the inline field.
 */
@Composable
private fun SearchAppBarOverlay(
    searchTextState: MutableState<String>,
    onClose: () -> Unit,
) {
    // The requester must be attached to the text field below before requestFocus is called; the
    // effect runs after the first composition, when the attachment is in place.
    val focusRequester = remember { FocusRequester() }
    // Holds the measured bar size in pixels. It starts at zero, which makes the reveal radius zero
    // until the first measurement arrives.
    var overlaySize by remember { mutableStateOf(Size.Zero) }
    // Reveal progress goes from 0 (nothing visible) to 1 (the whole bar visible).
    val animationProgress: MutableState<Animatable<Float, AnimationVector1D>> = remember {
        mutableStateOf(Animatable(0f))
    }
    // Keyed on Unit, so the effect runs once each time the overlay enters composition.
    LaunchedEffect(Unit) {
        animationProgress.value.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing)
        )
        // animateTo suspends until the 300ms animation ends, so the field gets focus only after
        // the bar is fully revealed.
        focusRequester.requestFocus()
    }

    // Circular reveal centred near the end of the bar, growing with the animation progress
    val revealModifier = Modifier.drawWithCache {
        val w = overlaySize.width
        val h = overlaySize.height
        // Uses the bar's diagonal as the final radius. The circle's centre lies inside the bar, so
        // no corner is farther than the diagonal and progress 1 uncovers everything. For a 400×64
        // px bar the radius is sqrt(160000 + 4096) ≈ 405 px, about 203 px at progress 0.5.
        val finalRadius: Float = sqrt(w * w + h * h)
        val clipPath = Path().apply {
            // The centre sits 32dp in from the right edge at mid-height, near where the compact
            // search icon was, so the bar seems to open out from that icon.
            addOval(
                Rect(
                    center = Offset(w - 32.dp.toPx(), h / 2f),
                    radius = finalRadius * animationProgress.value.value
                )
            )
        }
        onDrawWithContent {
            // Drawing the content inside clipPath limits it to the oval; anything outside the
            // current circle is not drawn.
            clipPath(clipPath) {
                this@onDrawWithContent.drawContent()
            }
        }
    }

    // onSizeChanged comes before the reveal modifier, so the drawing code always reads the bar's
    // measured size.
    TopAppBar(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { overlaySize = Size(it.width.toFloat(), it.height.toFloat()) }
            .then(revealModifier),
        navigationIcon = {
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.AutoMirrored.Default.ArrowBack,
                    contentDescription = stringResource(Res.string.close_search)
                )
            }
        },
        title = {
            val searchTextValue = searchTextState.value
            val searchTextStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp
            )
            BasicTextField(
                value = searchTextValue,
                onValueChange = { searchTextState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                textStyle = searchTextStyle,
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    Box(modifier = Modifier, contentAlignment = Alignment.CenterStart) {
                        // Show placeholder when empty
                        if (searchTextValue.isEmpty()) {
                            // Unlike the inline field, the placeholder here is removed rather than
                            // faded when text is present; the field fills the title width anyway,
                            // so its size does not depend on the placeholder.
                            Text(
                                text = stringResource(Res.string.search_placeholder),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Show the actual input text field
                        innerTextField()
                    }
                }
            )
        }
    )
}
