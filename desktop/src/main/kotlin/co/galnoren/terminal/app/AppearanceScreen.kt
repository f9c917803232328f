/*
 * Draws an appearance page with a back button and a radio list of every Theme value.
 * AppearanceScreen puts a top bar over AppearanceContent, and the back button pops the navigation
 * back stack. AppearanceContent reads ThemeManager.theme to mark the current row. A click on any
 * row writes that theme back to ThemeManager.theme.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import co.galnoren.terminal.app.theme.Theme
import co.galnoren.terminal.app.theme.ThemeManager
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.appearance
import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceScreen(navController: NavController) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.appearance)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues), contentAlignment = Alignment.TopStart) {
            // The scaffold's padding is applied here so the list starts below the top bar and does
            // not sit under it.
            AppearanceContent()
        }
    }
}

/**
 * Theme picker. Choosing a theme sets ThemeManager.theme, which GalnorenTerminalGateway stores; no
 * choice yet (null) reads as SYSTEM.
 */
@Composable
fun AppearanceContent() {
    val selected = ThemeManager.theme ?: Theme.SYSTEM
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.appearance),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
        // Themes are listed in enum declaration order. Because selected is never null, exactly one
        // row is marked at any time.
        Theme.entries.forEach { theme ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = theme == selected, onClick = { ThemeManager.theme = theme })
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio button and the surrounding selectable row run the same assignment, so
                // a click on the button or on the label has the same effect. Picking the theme
                // that is already selected writes the same value again.
                RadioButton(selected = theme == selected, onClick = { ThemeManager.theme = theme })
                // The enum name is lowercased and then its first character is uppercased, so for
                // example SYSTEM is shown as "System".
                Text(theme.name.lowercase().replaceFirstChar { it.uppercase() })
            }
        }
    }
}
