package co.galnoren.terminal.h2h

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat

import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

/**
 * A Foreground Service responsible for running the Terminal Gateway logic.
 *
 * Being a foreground service ensures that the process is less likely to be killed
 * by the operating system when the application is in the background, although
 * limitations still exist on modern Android versions.
 *
 * It displays a persistent notification indicating its operational status.
 */
open class TerminalGatewayForegroundService() : Service() {

    // Coroutine scope tied to the service's lifecycle.
    private val serviceJob = Job()
    /**
     * Runs gateway work on the IO dispatcher. It is protected so subclasses can launch into it.
     * Cancelling serviceJob in onDestroy ends everything launched here, including the gateway
     * started with this scope.
     */
    protected val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    // Core dependencies
    private lateinit var notificationManager: NotificationManager

    companion object {
        const val ACTION_START_FOREGROUND_SERVICE = "START_FOREGROUND_SERVICE"
        const val ACTION_STOP_FOREGROUND_SERVICE = "STOP_FOREGROUND_SERVICE"
        const val ACTION_APP_IS_NOT_RUNNING = "APP_IS_NOT_RUNNING"

        /**
         * Used by both startForeground and updateNotification, so each update replaces the
         * foreground notification instead of posting a second one.
         */
        const val NOTIFICATION_ID = 101 // Unique identifier for this service's notification
        const val CHANNEL_ID = "TerminalGatewayServiceChannel" // Channel ID
        const val EXTRA_TASK_NAME = "task_name"
        private const val TAG = "TerminalGatewayFS"
    }

    /**
     * Called when the service is first created.
     * Initializes the notification manager and calls `startForeground` immediately.
     */
    override fun onCreate() {
        super.onCreate()
        // Used only to log how long onCreate took to reach startForeground.
        val onCreateStartTime = System.currentTimeMillis()
        // Get system services needed immediately.
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager // Ensure NotificationManager is initialized

        // Create notification channel if needed.
        try {
            // NotificationChannel exists only from API 26, and from then on a notification whose
            // channel was never created is not shown. A failure here is logged, and
            // startForeground is still attempted.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Gateway Service", // User-visible name for the channel
                    NotificationManager.IMPORTANCE_LOW // Low importance, less disruptive
                ).apply {
                    description = "Channel for ongoing Galnoren Terminal operations."
                }
                notificationManager.createNotificationChannel(channel)
            } else {
                XLogger.debug("$TAG: Android version < O, no channel needed.")
            }
        } catch (e: Exception) {
            XLogger.error("$TAG: Error creating notification channel: ${e.message}", e)
        }

        // Promote service to foreground state immediately.
        try {
            // Use a basic initial notification; it is replaced in onStartCommand.
            val foregroundNotification = createNotification(
                getString(R.string.initializing_service),
                getString(R.string.please_wait) + "..."
            )
            // Called in onCreate, before any intent is handled, because a service launched with
            // startForegroundService must enter the foreground within the system's time limit or
            // the system raises an error for the app.
            startForeground(NOTIFICATION_ID, foregroundNotification)
            XLogger.debug("$TAG: startForeground() called in onCreate() at: ${System.currentTimeMillis() - onCreateStartTime} ms (elapsed)")
        } catch (e: Exception) {
            XLogger.error("$TAG: CRITICAL ERROR - Failed to call startForeground(): ${e.message}", e)
            // The service cannot function correctly without foreground state, so stop it.
            stopSelf()
        }
    }

    /**
     * Called every time a client starts the service using `startForegroundService` or `startService`.
     * Handles the intent actions to start or stop the Terminal Gateway.
     *
     * @param intent The Intent supplied to startService or startForegroundService.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The return value indicates what semantics the system should use for the service's
     *         current started state. START_STICKY is used here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val onStartCommandTimestamp = System.currentTimeMillis()
        // After a START_STICKY restart the intent is null, so action is null and the else branch
        // only logs. The gateway is not restarted by that path.
        val action = intent?.action
        val taskName = intent?.getStringExtra(EXTRA_TASK_NAME) ?: "Unknown Task"
        XLogger.debug("$TAG: onStartCommand() called for action: $action at: $onStartCommandTimestamp ms")

        when (action) {
            ACTION_START_FOREGROUND_SERVICE -> {
                XLogger.debug("$TAG: Handling START action for task: $taskName")
                // Update notification to reflect the running state.
                updateNotification(
                    "Terminal Gateway",
                    if (TerminalApp.mode == TerminalMode.LIVE) "${getString(R.string.service_running)}..." else "${getString(R.string.service_running)} (Test Mode)..."
                )
                // A second START while the gateway is active restarts it instead of launching
                // another run. Otherwise the run uses serviceScope and stops the service when it
                // completes, and errors passed to completer are ignored.
                if(TerminalH2H.isServiceActive().value) TerminalH2H.restart()
                else {
                    // Start the actual Terminal Gateway logic within this service's scope.
                    TerminalH2H.startInternal(
                        getCoroutineScope = { serviceScope },
                        onComplete = { stopSelf() },
                        completer = { }
                    )
                }
            }

            // The gateway is stopped before stopSelf so its work ends before onDestroy cancels
            // serviceScope.
            ACTION_STOP_FOREGROUND_SERVICE -> {
                XLogger.debug("$TAG: Handling STOP action.")
                // Stop the Terminal Gateway logic first.
                TerminalH2H.stop()
                // Then stop this service itself.
                stopSelf()
            }

            else -> {
                XLogger.debug("$TAG: Received unknown action: $action")
            }
        }

        // START_STICKY indicates that if this service's process is killed by the system
        // *after* onStartCommand returns, the service should be recreated, and onStartCommand
        // will be called again with a null intent.
        return START_STICKY
    }

    /**
     * Called by the system when the service is no longer used and is being destroyed.
     * Cancels the coroutines started by this service.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The scope cannot be reused after this. A recreated service is a new instance with a
        // fresh scope.
        serviceScope.cancel() // Cancel all coroutines started by this service
        XLogger.debug("$TAG: onDestroy() called. Service stopped.")
    }

    /**
     * Clients can bind to this service via an Intent.
     * This implementation is a "started" service, not a "bound" service,
     * so `onBind` returns null.
     */
    override fun onBind(intent: Intent?): IBinder? {
        XLogger.debug("$TAG: onBind() called, returning null.")
        return null // Not a bound service
    }

    /**
     * Creates the persistent foreground notification.
     *
     * Includes a title, text, an optional action to open the app, and a "Stop" action.
     *
     * @param title The title text for the notification.
     * @param text The main content text for the notification.
     * @return The created Notification object.
     */
    private fun createNotification(title: String, text: String): Notification {
        // Intent for the "Stop" action button.
        val stopIntent = Intent(this, this::class.java).apply { // Explicitly target the service class
            // this::class.java resolves to the running subclass, so the Stop button reaches the
            // service class that was actually started.
            action = ACTION_STOP_FOREGROUND_SERVICE
        }
        // Request codes 1561 and 1562 keep the stop and tap PendingIntents distinct. From API 31
        // every PendingIntent must state its mutability, which FLAG_IMMUTABLE does.
        val stopPendingIntent = PendingIntent.getService(
            this,
            1561, // Request code
            stopIntent,
            // FLAG_IMMUTABLE since the intent is not modified later.
            // FLAG_UPDATE_CURRENT ensures the intent extras are updated if the PendingIntent exists.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The icon for the notification's small icon.
        val iconResId = getNotificationIcon()

        // Build the notification using the compatibility layer for older Android versions.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(iconResId)
            .setOngoing(true) // Makes the notification non-dismissable by the user swipe.
            .setOnlyAlertOnce(true) // Sound/vibrate only for the first notification.
            .setPriority(NotificationCompat.PRIORITY_LOW) // Consistent with channel importance.

        // Optionally add an intent to launch the main app when the notification is tapped.
        val activityIntent = getActivityIntent()
        // The tap action is added only when a subclass supplies an intent, since the base returns
        // null.
        if (activityIntent != null) {
             val pendingIntent = PendingIntent.getActivity(
                 this, 1562, activityIntent,
                 PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
             )
            builder.setContentIntent(pendingIntent)
        }


        // Add the "Stop" action button.
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPendingIntent)

        return builder.build()
    }

    /**
     * Updates the existing foreground notification.
     *
     * Called when the service status changes (e.g., when starting to run).
     *
     * @param title The new title text.
     * @param text The new content text.
     * @param progress Optional progress value; currently not displayed.
     */
    private fun updateNotification(title: String, text: String, progress: Int? = null) {
        // Rebuilds the whole notification, including the Stop action, and posts it under the
        // foreground ID.
        notificationManager.notify(NOTIFICATION_ID, createNotification(title, text))
    }

    /**
     * Subclasses can override this method to provide a specific [Intent] to be launched
     * when the user taps the notification associated with this service.
     *
     * @return An [Intent] to launch, or `null` if no action should be performed on tap.
     */
    open fun getActivityIntent(): Intent? = null

    /**
     * Subclasses can override this method to provide a specific drawable resource ID
     * to be used as the small icon in the notification.
     *
     * @return The resource ID of the drawable for the notification's small icon.
     * Defaults to a standard Android icon (`R.drawable.ic_popup_sync`, a sync icon).
     */
    @DrawableRes
    open fun getNotificationIcon(): Int = android.R.drawable.ic_popup_sync
}
