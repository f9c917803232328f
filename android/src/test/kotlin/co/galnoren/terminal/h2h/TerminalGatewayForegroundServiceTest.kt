package co.galnoren.terminal.h2h

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper

import co.galnoren.terminal.core.data.TerminalDevice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A1: the H2H gateway in the host's foreground service, from useForegroundService in onCreate. */
@RunWith(RobolectricTestRunner::class)
class TerminalGatewayForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private var controller: ServiceController<HostGatewayService>? = null

    /**
     * What Android does with the service intents started so far: the first creates the service
     * (then listed as running), each goes to its onStartCommand; one that stopped itself is no
     * longer listed, gets the intents already sent to it, and is destroyed.
     */
    private fun deliverServiceIntents() {
        var startId = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val service = controller ?: Robolectric.buildService(HostGatewayService::class.java, intent).create()
                .also { controller = it; setRunning(true) }
            service.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(service.get()).isStoppedBySelf) setRunning(false)
        }
        controller?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); controller = null }
    }

    private fun setRunning(running: Boolean) = shadowOf(activityManager).setServices(
        if (running) listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, HostGatewayService::class.java) })
        else emptyList()
    )

    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun waitForService(active: Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (TerminalH2H.isServiceActive().value != active && System.currentTimeMillis() < until) Thread.sleep(10)
        assertEquals(active, TerminalH2H.isServiceActive().value)
    }

    @After
    fun tearDown() {
        TerminalH2H.useService = false
        TerminalH2H.stop()
        controller?.destroy()
        setRunning(false)
    }

    @Test
    fun `start runs the gateway in the foreground service, and stop or the notification's Stop ends it`() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(HostActivity::class.java).setup()
        TerminalH2H.registerDevices(listOf(TerminalDevice.create("H2H0001", "127.0.0.1", "ATOM")), restart = false)
        assertFalse(app.isMyServiceRunning(HostGatewayService::class.java))

        TerminalH2H.start()
        deliverServiceIntents()

        val service = controller!!.get()
        val first = shadowOf(service).lastForegroundNotification
        assertEquals(TerminalGatewayForegroundService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Initializing service", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Please wait...", text(first))
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val running = shadowOf(notificationManager).getNotification(TerminalGatewayForegroundService.NOTIFICATION_ID)
        assertEquals("Terminal Gateway is running (Test Mode)...", text(running))
        assertEquals(TerminalGatewayForegroundService.CHANNEL_ID, running.channelId)
        assertEquals(HostActivity::class.java.name, shadowOf(running.contentIntent).savedIntent.component!!.className)
        waitForService(active = true)
        assertTrue(app.isMyServiceRunning(HostGatewayService::class.java))

        // the app's stop
        TerminalH2H.stop()
        deliverServiceIntents()
        assertNull(controller)
        assertFalse(app.isMyServiceRunning(HostGatewayService::class.java))
        waitForService(active = false)

        // started again, then the notification's Stop button
        TerminalH2H.start()
        deliverServiceIntents()
        waitForService(active = true)
        val stop = shadowOf(notificationManager).getNotification(TerminalGatewayForegroundService.NOTIFICATION_ID).actions.single()
        assertEquals("Stop", stop.title.toString())
        stop.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        deliverServiceIntents()
        assertNull(controller)
        assertFalse(app.isMyServiceRunning(HostGatewayService::class.java))
        waitForService(active = false)
    }
}
