package co.galnoren.terminal.h2h

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** A2: TerminalH2H.checkPermissions for the notification permission, from an activity being created or started. */
@RunWith(RobolectricTestRunner::class)
class CheckPermissionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permission = Manifest.permission.POST_NOTIFICATIONS

    private var granted = 0
    private var rationale: ActivityResultLauncher<String>? = null
    private var rationaleShown = 0

    /** checkPermissions from an activity being created, as useForegroundService in onCreate does. */
    private fun check(): ActivityController<ComponentActivity> {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        TerminalH2H.checkPermissions(controller.get(), { rationaleShown++; rationale = it }) { granted++ }
        return controller
    }

    @Test
    fun `a granted permission runs onGranted`() {
        shadowOf(app).grantPermissions(permission)

        check()

        assertEquals(1, granted)
        assertEquals(0, rationaleShown)
    }

    @Test
    fun `a denied permission with rationale gets the launcher, whose request runs onGranted once allowed`() {
        shadowOf(app).denyPermissions(permission)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)

        val controller = check().start().resume()
        val activity = controller.get()

        assertEquals(0, granted)
        assertEquals(1, rationaleShown)
        assertNull(shadowOf(activity).lastRequestedPermission)
        rationale!!.launch(permission)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(permission)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, granted)
    }

    @Test
    fun `a denied permission without rationale is requested`() {
        shadowOf(app).denyPermissions(permission)

        val activity = check().get()

        assertNotNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(0, granted)
        assertEquals(0, rationaleShown)
    }

    @Test
    fun `a call from a started activity, as from a click handler, requests the permission`() {
        shadowOf(app).denyPermissions(permission)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

        TerminalH2H.checkPermissions(activity, { rationaleShown++ }) { granted++ }

        assertNotNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun `below API 33 onGranted runs at once`() {
        shadowOf(app).denyPermissions(permission)
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            check()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        assertEquals(1, granted)
    }
}
