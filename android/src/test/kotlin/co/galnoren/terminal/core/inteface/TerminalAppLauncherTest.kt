package co.galnoren.terminal.core.inteface

import android.app.Application
import android.content.Intent

import androidx.activity.ComponentActivity

import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.atom.activity.ResultActivity
import co.galnoren.terminal.core.data.TerminalProvider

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

/** A4: a provider-app intent waits for an activity in the foreground; one nothing answers goes to the callback. */
@RunWith(RobolectricTestRunner::class)
class TerminalAppLauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val failures = mutableListOf<Pair<Application, TerminalProvider>>()
    private val launcher = TerminalAppLauncher(app, TerminalAtom.terminalProvider, object : TerminalAppLauncherCallback {
        override fun onLaunchAppFailed(application: Application, provider: TerminalProvider) {
            failures += application to provider
        }
    })

    @Test
    fun `an intent queued in the background is started when an activity comes back, and a failed one reaches the callback`() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        host.pause().stop()

        assertTrue(launcher.launch(Intent(app, ResultActivity::class.java)))
        assertNull(shadowOf(app).nextStartedActivity)

        host.restart().resume()
        assertEquals(ResultActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)

        assertFalse(launcher.launch(Intent("no.such.provider.app.ACTION")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(app to TerminalAtom.terminalProvider), failures)
    }
}
