/*
 * Shows the application's log file as a filterable, sortable table and lets the user export or
 * clear it. LogScreenContent collects a debounced stream from LogFileManager and turns each
 * emission into LogEntry values through parseLogs. It then filters them by the selected levels and
 * a case-insensitive message search, and sorts them by the chosen column before handing the rows
 * to a LazyColumn. parseLogs treats a line as the start of an entry only when it carries a
 * parseable timestamp and a level, and folds every other line into the entry before it. Export
 * runs through FileUtils and clearing through LogFileManager; an isExporting flag disables the
 * toolbar and shows a progress overlay while export runs.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import co.galnoren.terminal.app.data.LogEntry
import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.LogLevel
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.widget.AppVScrollbar
import co.galnoren.terminal.app.utils.FileUtils
import co.galnoren.terminal.app.widget.CustomTextField
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.cancel
import co.galnoren.terminal.gatewayapp.generated.resources.clear_logs
import co.galnoren.terminal.gatewayapp.generated.resources.confirmation_clear_logs
import co.galnoren.terminal.gatewayapp.generated.resources.exporting_logs
import co.galnoren.terminal.gatewayapp.generated.resources.level
import co.galnoren.terminal.gatewayapp.generated.resources.logs_title
import co.galnoren.terminal.gatewayapp.generated.resources.message
import co.galnoren.terminal.gatewayapp.generated.resources.search_logs
import co.galnoren.terminal.gatewayapp.generated.resources.timestamp

import korlibs.util.format

import kotlin.time.Instant

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.jetbrains.compose.resources.stringResource

/**
 * Entry point used for navigation. It always passes true for the back arrow, so the close button
 * and the onClose callback of LogScreenContent are never shown or used from here.
 */
@Composable
fun LogScreen(
    navController: NavController,
    settingsConfigManager: SettingsConfigManager,
) {
    LogScreenContent(navController, true, settingsConfigManager)
}

/**
 * Holds all screen state locally with remember: the parsed logs, the dialog and export flags, the
 * search text, the set of selected levels and a (column, direction) sort pair.
 * showNavigateBackIcon chooses between a back arrow that pops navController and a close button
 * that calls onClose, and only one of the two is ever shown.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun LogScreenContent(
    navController: NavController,
    showNavigateBackIcon: Boolean,
    configState: SettingsConfigManager,
    onClose: () -> Unit = {},
) {
    val scaffoldProvider = LocalScaffoldProvider.current
    var logs by remember {
        mutableStateOf(listOf<LogEntry>())
    }
    // Obtained during composition because streamFileToPlatformPath is itself composable. The
    // returned suspend function is later passed to FileUtils.exportLogs from a click handler,
    // where composable calls are not allowed.
    val streamFileToPlatformPathFun = streamFileToPlatformPath()
    var showClearConfirmDialog by remember { mutableStateOf(false) }

    var isExporting by remember { mutableStateOf(false) }
    // Scope tied to this composition. Both the log collector and the export coroutine run in it,
    // so leaving the screen cancels them.
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so the subscription is set up once when the screen enters composition and not
    // again on each recomposition.
    DisposableEffect(Unit) {
        // debounce(1000) forwards a value only after one second passes with no newer emission. A
        // burst of log writes therefore produces one parse of the latest content rather than one
        // parse per write.
        val logFlow = LogFileManager.startListenToLog().debounce(1000)
        LogFileManager.readLogFile()

        // collectLatest cancels an unfinished parse when a newer value arrives. Each result
        // replaces the whole logs list rather than appending to it.
        val job = coroutineScope.launch {
            logFlow.collectLatest { logData ->
                logs = parseLogs(configState, logData)
            }
        }

        // Stops collection when the screen leaves composition, so the flow is no longer observed.
        onDispose {
            job.cancel()
        }
    }

    // Clearing asks for confirmation first. Confirming empties the file through LogFileManager and
    // also resets logs at once, so the table empties without waiting for the flow to emit.
    if (showClearConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showClearConfirmDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showClearConfirmDialog = false
                        LogFileManager.clearLogFile()
                        logs = emptyList()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    ),
                ) { Text(stringResource(Res.string.clear_logs)) }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmDialog = false }) { Text(stringResource(Res.string.cancel)) }
            },
            title = { Text(stringResource(Res.string.clear_logs)) },
            text = { Text(stringResource(Res.string.confirmation_clear_logs)) },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    // Search and filter states
    var searchQuery by remember { mutableStateOf("") }
    // An empty set means no level filter, and every level passes, as the check in the filter below
    // shows.
    var selectedLogLevels by remember { mutableStateOf(setOf<LogLevel>()) }

    // Sorting
    var sortState by remember { mutableStateOf(LogSortColumn.TIMESTAMP to SortDirection.DESC) } // Default sort by Timestamp descending

    // Apply filters and sorting
    val filteredAndSortedLogs = remember(searchQuery, selectedLogLevels, logs, sortState) {
        // Recomputed only when the search text, the selected levels, the parsed logs or the sort
        // pair change. The LazyColumn renders this result, not logs directly.
        val (sortColumn, sortDirection) = sortState

        // Both conditions must hold. Example: with levels {DEBUG} and query "disk", a DEBUG entry
        // whose message is "Disk full" passes because the match ignores case. An entry of any
        // other level with the same message is dropped.
        val filtered = logs.filter { log ->
            val matchesLogLevel = selectedLogLevels.isEmpty() || selectedLogLevels.contains(log.level)
            val matchesSearchQuery = searchQuery.isEmpty() || log.message.contains(searchQuery, ignoreCase = true)

            matchesLogLevel && matchesSearchQuery
        }

        // Each branch sorts ascending with a stable sort. LEVEL compares level names as strings,
        // so the order is alphabetical and not the enum's declaration order. MESSAGE compares
        // case-sensitively, so messages starting with an uppercase letter sort before lowercase
        // ones.
        val sorted = when (sortColumn) {
            LogSortColumn.TIMESTAMP -> filtered.sortedWith(compareBy<LogEntry> { it.instant })
            LogSortColumn.LEVEL -> filtered.sortedWith(compareBy<LogEntry> { it.level.name })
            LogSortColumn.MESSAGE -> filtered.sortedWith(compareBy<LogEntry> { it.message })
        }

        // Descending order is produced by reversing the ascending list. Entries that compare equal
        // therefore also appear in the reverse of their ascending order.
        if (sortDirection == SortDirection.DESC) sorted.reversed() else sorted
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(Res.string.logs_title)) },
                    navigationIcon = {
                        if (showNavigateBackIcon) {
                            // Disabled during export, like every other toolbar button, so the user
                            // cannot leave or clear the logs while FileUtils.exportLogs is
                            // running.
                            IconButton(
                                onClick = { navController.popBackStack() },
                                enabled = !isExporting,
                            ) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                            }
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = {
                                coroutineScope.launch {
                                    // Set before the suspend call and reset in finally. The
                                    // overlay and the disabled buttons therefore go away even when
                                    // export throws or the coroutine is cancelled.
                                    isExporting = true
                                    try {
                                        FileUtils.exportLogs(scaffoldProvider, streamFileToPlatformPathFun)
                                    } finally {
                                        isExporting = false
                                    }
                                }
                            },
                            enabled = !isExporting,
                        ) {
                            Icon(Icons.Default.Share, contentDescription = null)
                        }
                        IconButton(
                            onClick = { showClearConfirmDialog = true },
                            enabled = !isExporting,
                        ) {
                            Icon(Icons.Default.DeleteSweep, contentDescription = stringResource(Res.string.clear_logs))
                        }
                        if (!showNavigateBackIcon) {
                            // Shown only when there is no back arrow. This is the way a host
                            // without navigation closes the screen.
                            IconButton(
                                onClick = onClose,
                                enabled = !isExporting,
                            ) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                    },
                )
            },
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize()
            ) {
                // Search and Filter Section
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Search field
                    CustomTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        label = stringResource(Res.string.search_logs),
                        leadingIcon = Icons.Default.Search,
                    )

                    // Log level filter chips
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        // Each chip toggles its level in or out of the selection by assigning a
                        // new set. That assignment is the state change that triggers recomposition
                        // and recomputes the filtered list.
                        LogLevel.entries.forEach { level ->
                            FilterChip(
                                selected = selectedLogLevels.contains(level),
                                onClick = {
                                    selectedLogLevels = if (selectedLogLevels.contains(level)) {
                                        selectedLogLevels - level
                                    } else {
                                        selectedLogLevels + level
                                    }
                                },
                                label = {
                                    Text(
                                        text = level.name,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            )
                        }
                    }
                }

                // Sortable column headers
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {

                    // Header widths (100dp, a 12dp gap, 80dp, a 12dp gap, then the rest) match the
                    // widths in each log row, so every header sits above its column. A click
                    // selects this column and flips the current direction, whatever column that
                    // direction came from. Example: from TIMESTAMP DESC, clicking Level gives
                    // LEVEL ASC, and clicking it again gives LEVEL DESC.
                    LogHeaderItem(
                        text = stringResource(Res.string.timestamp),
                        sortDirection = if (sortState.first == LogSortColumn.TIMESTAMP) sortState.second else null,
                        modifier = Modifier.width(100.dp),
                        onClick = {
                            sortState = LogSortColumn.TIMESTAMP to
                                    if (sortState.second == SortDirection.ASC)
                                        SortDirection.DESC
                                    else SortDirection.ASC
                        }
                    )

                    Spacer(Modifier.width(12.dp))

                    LogHeaderItem(
                        text = stringResource(Res.string.level),
                        sortDirection = if (sortState.first == LogSortColumn.LEVEL) sortState.second else null,
                        modifier = Modifier.width(80.dp),
                        onClick = {
                            sortState = LogSortColumn.LEVEL to
                                    if (sortState.second == SortDirection.ASC)
                                        SortDirection.DESC
                                    else SortDirection.ASC
                        }
                    )

                    Spacer(Modifier.width(12.dp))

                    // Takes the remaining width with weight(1f), the same as the message text in
                    // each row.
                    LogHeaderItem(
                        text = stringResource(Res.string.message),
                        sortDirection = if (sortState.first == LogSortColumn.MESSAGE) sortState.second else null,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            sortState = LogSortColumn.MESSAGE to
                                    if (sortState.second == SortDirection.ASC)
                                        SortDirection.DESC
                                    else SortDirection.ASC
                        }
                    )

                }

                Divider()

                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The list and AppVScrollbar share this state, so both follow the same scroll
                    // position.
                    val scrollState = rememberLazyListState()
                    LazyColumn(
                        state = scrollState,
                        contentPadding = PaddingValues(16.dp),
                    ) {
                        // Each row shows formattedTimestamp, which holds only the local time of
                        // day, so entries from different days can look alike. Sorting by timestamp
                        // still uses the full instant.
                        items(filteredAndSortedLogs) { log ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                            ) {
                                Text(
                                    text = log.formattedTimestamp,
                                    modifier = Modifier.width(100.dp),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    text = log.level.name,
                                    modifier = Modifier.width(80.dp),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    text = log.message,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    // Drawn after the list inside the same Box so it lies on top of it, pinned to
                    // the right edge at full height.
                    AppVScrollbar(
                        scrollState,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                    )
                }
            }
        }

        // Placed after the Scaffold in the outer Box, so it is drawn over the whole screen, top
        // bar included. It dims the screen with 40% black behind a card holding a spinner and a
        // label.
        if (isExporting) {
            // Overlay shown while exporting
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable(enabled = false) {},
                contentAlignment = Alignment.Center,
            ) {
                Card(
                    modifier = Modifier.padding(16.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(stringResource(Res.string.exporting_logs))
                    }
                }
            }
        }
    }
}

/**
 * Header cell for one sortable column. sortDirection is null for columns that are not the active
 * sort, which hides the arrow; an up arrow means ascending and a down arrow means descending. The
 * whole row is clickable, not just the text.
 */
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

/**
 * Splits a whole log text into lines and groups them with parseLogs. lines() accepts \n, \r\n and
 * \r as separators.
 */
private fun parseRawLogs(configState: SettingsConfigManager, logData: String): List<LogEntry> {
    val lines = logData.lines()
    return parseLogs(configState, lines)
}

/**
 * Groups log lines into entries; lines that don't start a new entry are appended
 * to the previous entry's message. API keys are removed from every line.
 */
internal fun parseLogs(configState: SettingsConfigManager, lines: List<String>): List<LogEntry> {
    // Entries are appended in file order. currentEntry holds the entry still being built, because
    // later lines may extend its message.
    val logs = mutableListOf<LogEntry>()
    var currentEntry: LogEntry? = null

    for (line in lines) {
        // Both API keys are removed from the line before anything else. They therefore reach
        // neither the header check nor the continuation text.
        val replaced = line.replace(configState.testApiKey, "").replace(configState.apiKey, "")
        // Splits only at the first space, giving the timestamp and then everything after it. A
        // line with no space gives one part and cannot start an entry.
        val parts = replaced.split(" ", limit = 2)

        // A cheap header test: the first token must contain a Z, as an ISO-8601 UTC instant does,
        // and the rest must contain a colon. It can accept lines that are not headers; those are
        // caught when Instant.parse fails below.
        val isNewEntry = parts.size == 2 &&
                parts[0].contains("Z") && // ISO format
                parts[1].contains(":")    // log level exists

        if (isNewEntry) {
            val timestampStr = parts[0]
            // Splits at the first colon followed by a space. Example: rest "DEBUG: cache: miss"
            // gives level "DEBUG" and message "cache: miss". For "DEBUG:miss" there is no such
            // separator, so the whole text becomes the level string, which matches no level, and
            // the message is empty.
            val rest = parts[1].split(": ", limit = 2)
            val levelStr = rest.getOrNull(0)
            val message = rest.getOrNull(1) ?: ""

            try {
                val instant = Instant.parse(timestampStr)
                // Converted to the system's current time zone and reduced to hours, minutes and
                // seconds with two-digit padding. For example, 9:05:07 local time becomes
                // "09:05:07", and the date is discarded.
                val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
                val time = "%02d:%02d:%02d".format(
                    localDateTime.hour, localDateTime.minute, localDateTime.second
                )
                // The previous entry is only complete once the next header line with a valid
                // timestamp arrives, so it is stored here and not when it was created.
                currentEntry?.let { logs.add(it) }
                // Keeps the parsed instant for sorting and the local time text for display. Level
                // names match without regard to case, so "debug" maps to LogLevel.DEBUG.
                currentEntry = LogEntry(
                    instant = instant,
                    formattedTimestamp = time,
                    level = LogLevel.entries.find { it.name.equals(levelStr, ignoreCase = true) }
                        ?: LogLevel.DEBUG, // Default to DEBUG if the level is unknown
                    message = message,
                )
            } catch (e: Exception) {
                // A failed parse leaves the pending entry in place and appends the whole cleaned
                // line to it, header text included. If no entry exists yet, the safe call yields
                // null and the line is lost. The same holds for continuation lines that come
                // before the first valid header.
                currentEntry = currentEntry?.copy(
                    // unparseable timestamp, treat as continuation of the previous entry
                    message = currentEntry.message + "\n" + replaced
                )
            }

        } else {
            // Multiline log without timestamp
            currentEntry = currentEntry?.copy(
                message = currentEntry.message + "\n" + replaced
            )
        }
    }

    // Capture last entry if exists
    currentEntry?.let { logs.add(it) }

    // Only entries started by a valid header are returned. Empty input, or input with no such
    // header, gives an empty list.
    return logs
}

/**
 * Copies the file at filePath to targetFilePath with the platform's file system.
 */
@Composable
expect fun streamFileToPlatformPath(): suspend (filePath: String, targetFilePath: String) -> Unit
