package co.galnoren.terminal.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import co.galnoren.terminal.app.data.LogEntry
import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.LogLevel
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.widget.AppVScrollbar
import co.galnoren.terminal.app.widget.CustomTextField
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.level
import co.galnoren.terminal.gatewayapp.generated.resources.message
import co.galnoren.terminal.gatewayapp.generated.resources.search_logs
import co.galnoren.terminal.gatewayapp.generated.resources.timestamp
import korlibs.util.format
import kotlin.time.Instant
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.debounce
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.stringResource

@Composable
fun LogScreen(
    navController: NavController,
    settingsConfigManager: SettingsConfigManager
) {
    // The standalone screen always shows the back arrow. Embedded callers pass false and get a
    // close button instead.
    LogScreenContent(navController, true, settingsConfigManager)
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun LogScreenContent(
    navController: NavController,
    showNavigateBackIcon: Boolean,
    configState: SettingsConfigManager,
    onClose: () -> Unit = {}
) {
    val logEntries = remember { mutableStateOf<List<LogEntry>>(emptyList()) }
    val showClearConfirmDialog = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    DisposableEffect(Unit) {
        // Waits 1000 ms after the last emission, so a burst of log writes triggers one re-parse of
        // the whole text instead of one per write.
        val flow = LogFileManager.startListenToLog()
            .debounce(1000)

        LogFileManager.readLogFile()
        val job = coroutineScope.launch {
            flow.collect {
                // Each emission replaces the whole list, so entries are rebuilt from the full log
                // text every time.
                logEntries.value = parseRawLogs(configState, it)
            }
        }

        // Cancelling the job stops collection when the screen leaves composition.
        onDispose {
            job.cancel()
            coroutineScope.cancel()
        }
    }

    if (showClearConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirmDialog.value = false },
            confirmButton = {
                Button(
                    onClick = { showClearConfirmDialog.value = false },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    )
                ) { clearButtonText() }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmDialog.value = false }) { cancelButtonText() }
            },
            title = { dialogTitle() },
            text = { dialogText() },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    val searchQuery = remember { mutableStateOf("") }
    val selectedLogLevels = remember { mutableStateOf<Set<LogLevel>>(emptySet()) }
    // Newest entries appear first by default.
    val sortState = remember { mutableStateOf(LogSortColumn.TIMESTAMP to SortDirection.DESC) }

    // Recomputed only when the query, the level filter, the parsed entries or the sort changes,
    // not on every recomposition.
    val filteredAndSortedLogs = remember(
        searchQuery.value,
        selectedLogLevels.value,
        logEntries.value,
        sortState.value
    ) {
        val (sortColumn, sortDir) = sortState.value

        val filtered = logEntries.value.filter { entry ->
            val levelMatch = selectedLogLevels.value.isEmpty() || entry.level in selectedLogLevels.value
            val searchMatch = searchQuery.value.isEmpty() ||
                    entry.message.contains(searchQuery.value, ignoreCase = true)
            levelMatch && searchMatch
        }

        val sorted = when (sortColumn) {
            LogSortColumn.TIMESTAMP -> filtered.sortedWith(compareBy { it.instant })
            // Sorts by level name alphabetically, not by enum order.
            LogSortColumn.LEVEL -> filtered.sortedWith(compareBy { it.level.name })
            LogSortColumn.MESSAGE -> filtered.sortedWith(compareBy { it.message })
        }

        // Descending is the ascending result reversed, so entries with equal keys also appear in
        // reverse order.
        if (sortDir == SortDirection.DESC) sorted.reversed() else sorted
    }

    val scaffoldProvider = LocalScaffoldProvider.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { topBarTitle() },
                navigationIcon = {
                    if (showNavigateBackIcon) {
                        IconButton(onClick = { navController.popBackStack() }) {
                            navigateBackIcon()
                        }
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            coroutineScope.launch {
                                scaffoldProvider.showScaffoldAction()
                            }
                        }
                    ) {
                        scaffoldActionIcon()
                    }
                    if (!showNavigateBackIcon){
                        IconButton(onClick = onClose) { closeIcon() }
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CustomTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    placeholder = stringResource(Res.string.search_logs),
                    icon = Icons.Default.Search
                )

                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    LogLevel.entries.forEach { level ->
                        val isSelected = level in selectedLogLevels.value
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                selectedLogLevels.value = if (level in selectedLogLevels.value) {
                                    selectedLogLevels.value - level
                                } else {
                                    selectedLogLevels.value + level
                                }
                            },
                            label = { Text(level.name, style = MaterialTheme.typography.bodySmall) }
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val common = Modifier
                LogHeaderItem(
                    text = stringResource(Res.string.timestamp),
                    sortDirection = if (sortState.value.first == LogSortColumn.TIMESTAMP) sortState.value.second else null,
                    modifier = common.width(100.dp),
                    onClick = {
                        sortState.value = LogSortColumn.TIMESTAMP to
                                if (sortState.value.second == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC
                    }
                )
                Spacer(Modifier.width(12.dp))
                LogHeaderItem(
                    text = stringResource(Res.string.level),
                    sortDirection = if (sortState.value.first == LogSortColumn.LEVEL) sortState.value.second else null,
                    modifier = common.width(80.dp),
                    onClick = {
                        sortState.value = LogSortColumn.LEVEL to
                                if (sortState.value.second == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC
                    }
                )
                Spacer(Modifier.width(12.dp))
                LogHeaderItem(
                    text = stringResource(Res.string.message),
                    sortDirection = if (sortState.value.first == LogSortColumn.MESSAGE) sortState.value.second else null,
                    modifier = common.weight(1f),
                    onClick = {
                        sortState.value = LogSortColumn.MESSAGE to
                                if (sortState.value.second == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC
                    }
                )
            }

            Divider()
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                val lazyListState = rememberLazyListState()
                LazyColumn(
                    state = lazyListState,
                    contentPadding = PaddingValues(16.dp)
                ) {
                    items(filteredAndSortedLogs) { log ->
                        logEntryItem(log)
                    }
                }
                AppVScrollbar(
                    lazyListState = lazyListState,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    }
}

@Composable
private fun LogHeaderItem(
    text: String,
    sortDirection: SortDirection?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = text,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        // Only the active sort column shows an arrow, and its direction matches the current sort.
        if (sortDirection != null) {
            Icon(
                imageVector = if (sortDirection == SortDirection.ASC)
                    Icons.Default.ArrowUpward else Icons.Default.ArrowDownward,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

private fun parseRawLogs(configState: SettingsConfigManager, logData: String): List<LogEntry> {
    // lines() splits on "\n", "\r\n" and "\r", so logs with any of these line endings parse the
    // same way.
    return parseLogs(configState, logData.lines())
}

/**
 * Groups raw lines into entries. A line starts a new entry only when its first space-separated
 * token contains "Z" and the rest contains ":". Any other line is appended, after a newline, to
 * the entry being built, so multi-line messages stay together. Lines that come before the first
 * header line are dropped, because there is no entry to append them to.
 */
internal fun parseLogs(configState: SettingsConfigManager, lines: List<String>): List<LogEntry> {
    val logEntities = mutableListOf<LogEntry>()

    var current : LogEntry? = null
    lines.forEach { line ->
        // Strip API keys from each line before parsing
        val sanitized = line
            .replace(configState.testApiKey, "")
            .replace(configState.apiKey, "")

        val levelAndMessage = sanitized.split(" ", limit = 2)
        // The finished entry is stored only when the next header line arrives. The last one is
        // stored after the loop.
        if (levelAndMessage.size == 2 && levelAndMessage[0].contains("Z") && levelAndMessage[1].contains(":")) {
            current?.let { logEntities.add(it) }

            val instantString = levelAndMessage[0]
            // Splitting on ": " with limit 2 keeps later colons in the message. If the rest has no
            // ": ", levelStr is the whole rest and the message is empty.
            val parts = levelAndMessage[1].split(": ", limit = 2)
            val levelStr = parts.getOrNull(0)
            val message = parts.getOrNull(1) ?: ""

            try {
                val instant = Instant.parse(instantString)
                val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
                // Shows local wall-clock time only, for example hour 9, minute 5, second 3 gives
                // "09:05:03". The full instant is kept alongside so sorting does not depend on
                // this string.
                val timestamp = "%02d:%02d:%02d".format(
                    localDateTime.hour, localDateTime.minute, localDateTime.second
                )

                // An unrecognised level name is shown as DEBUG rather than dropping the line.
                val level = LogLevel.entries.find { it.name.equals(levelStr, ignoreCase = true) }
                    ?: LogLevel.DEBUG

                current = LogEntry(instant, timestamp, level, message)
            } catch (e: Exception) {
                current = current?.let { it.copy(message = it.message + "\n" + sanitized) }
            }
        } else {
            current = current?.let { it.copy(message = it.message + "\n" + sanitized) }
        }
    }

    // Stores the entry still open when the input ends.
    current?.let { logEntities.add(it) }

    return logEntities
}
