/*
 * Shows an empty-state card that tells the user no devices are registered and offers a button to
 * register one. The caller owns the dialog flag passed in, and this card only ever sets it to
 * true, so hiding the dialog again is left to whoever reads the flag.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Takes the shared MutableState instead of a callback, so a click writes straight into the
 * caller's state and triggers recomposition of whatever reads it.
 */
@Composable
fun AddDeviceCard(showAddDialog: MutableState<Boolean>) {
  // The white container and the light grey border are fixed colours, so the card looks the same
  // whatever the theme's surface colours are.
  Card(
      colors = CardDefaults.cardColors(containerColor = Color.White),
      border = BorderStroke(1.dp, Color(0xFFE2E8F0))) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
              // The bold headline and the plain follow-up line share colour and style, so only the
              // weight sets them apart.
              Text(
                  text =
                      "Looks like there aren't any devices registered here yet!",
                  color = MaterialTheme.colorScheme.secondary,
                  style = MaterialTheme.typography.bodyLarge,
                  fontWeight = FontWeight.Bold,
                  textAlign = TextAlign.Center)

              Text(
                  text = "To get started, please register a device.",
                  color = MaterialTheme.colorScheme.secondary,
                  style = MaterialTheme.typography.bodyLarge,
                  textAlign = TextAlign.Center
                  )

              Spacer(modifier = Modifier.height(16.dp))

              // Clicking while the flag is already true writes the same value, so repeated clicks
              // change nothing.
              ExtendedFloatingActionButton(
                  onClick = { showAddDialog.value = true },
                  content = {
                    Icon(Icons.Filled.Add, "Register Device")
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Register Device")
                  },
              )
            }
      }
}
